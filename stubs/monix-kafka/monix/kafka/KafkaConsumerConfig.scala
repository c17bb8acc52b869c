// A stand-in for the monix-kafka library (io.monix:monix-kafka-1x, served for Scala 2.13 only): the few members the
// Kafka steps call, written over org.apache.kafka:kafka-clients. Consumer settings are Kafka's own property names.
package monix.kafka

import scala.jdk.CollectionConverters._

import com.typesafe.config.Config

/** Consumer settings: the group and client ids, and every other Kafka consumer property as given. */
final case class KafkaConsumerConfig(groupId: String, clientId: String, properties: Map[String, String]) {
  def toJavaMap: java.util.Map[String, Object] =
    (properties ++ Option.when(groupId.nonEmpty)("group.id" -> groupId) ++ Option.when(clientId.nonEmpty)("client.id" -> clientId))
      .map { case (k, v) => k -> (v: Object) }.asJava
}

object KafkaConsumerConfig {
  /** From a block of Kafka properties, e.g. `{ bootstrap.servers = "127.0.0.1:9092", group.id = "g", auto.offset.reset = "earliest" }`. */
  def apply(config: Config): KafkaConsumerConfig = {
    val all = KafkaProducerConfig.flatten(config)
    KafkaConsumerConfig(all.getOrElse("group.id", ""), all.getOrElse("client.id", ""), all - "group.id" - "client.id")
  }
}

/** Producer settings: Kafka producer properties as given. */
final case class KafkaProducerConfig(properties: Map[String, String]) {
  def toJavaMap: java.util.Map[String, Object] = properties.map { case (k, v) => k -> (v: Object) }.asJava
}

object KafkaProducerConfig {
  def apply(config: Config): KafkaProducerConfig = KafkaProducerConfig(flatten(config))

  private[kafka] def flatten(config: Config): Map[String, String] =
    config.entrySet.asScala.map(e => e.getKey -> String.valueOf(e.getValue.unwrapped)).toMap
}
