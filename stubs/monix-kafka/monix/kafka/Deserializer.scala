// A stand-in for monix-kafka's Deserializer (see KafkaConsumerConfig.scala).
package monix.kafka

import org.apache.kafka.common.serialization.{ByteArrayDeserializer, StringDeserializer, Deserializer => KafkaDeserializer}

/** Makes the Kafka deserializer of a record's key or value type. */
final case class Deserializer[A](make: () => KafkaDeserializer[A]) {
  def create: KafkaDeserializer[A] = make()
}

object Deserializer {
  implicit val forByteArray: Deserializer[Array[Byte]] = Deserializer(() => new ByteArrayDeserializer)
  implicit val forString: Deserializer[String] = Deserializer(() => new StringDeserializer)
}
