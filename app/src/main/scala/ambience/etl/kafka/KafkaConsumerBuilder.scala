/*
 * Builds Monix Kafka observables whose consumers are created lazily inside a Task. The string and
 * byte variants both go through createKafkaObservable, which passes createConsumer's Task to
 * KafkaConsumerObservable. createConsumer gets its property map from buildConfigMap, where context
 * extras may override the configured client and group ids.
 */
package ambience.etl.kafka

import ambience.etl.Builder.Context
import ambience.etl.ETLDaemonHelper.EXTRAS_FIELD
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.kafka.{Deserializer, KafkaConsumerConfig, KafkaConsumerObservable}
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}
import org.bson.BsonString
import org.mongodb.scala.bson.Document

import java.util
import scala.concurrent.blocking
import scala.jdk.CollectionConverters.*

// Helper for building KafkaConsumer instances and observables over them
object KafkaConsumerBuilder extends LoggingHelper2:
  type BA = Array[Byte]
  /**
   * Both aliases use byte-array keys; this one decodes values as strings, while the one below
   * keeps values as raw bytes.
   */
  type KSO = KafkaConsumerObservable[BA, String, ConsumerRecord[BA, String]]
  type KBO = KafkaConsumerObservable[BA, BA, ConsumerRecord[BA, BA]]

  def createStringObservable(
      cxt: Context,
      cfg: KafkaConsumerConfig,
      topics: List[String]): KSO =
    createKafkaObservable[BA, String](cxt, cfg, topics)

  def createByteObservable(
      cxt: Context,
      cfg: KafkaConsumerConfig,
      topics: List[String]): KBO =
    createKafkaObservable[BA, BA](cxt, cfg, topics)

  def createKafkaObservable[K: Deserializer, V: Deserializer](
      cxt: Context,
      cfg: KafkaConsumerConfig,
      topics: List[String])
    : KafkaConsumerObservable[K, V, ConsumerRecord[K, V]] =
    val consumer = createConsumer[K, V](cxt, cfg, topics)
    KafkaConsumerObservable[K, V](cfg, consumer)

  def createConsumer[K: Deserializer, V: Deserializer](
      cxt: Context,
      cfg: KafkaConsumerConfig,
      topics: List[String])
    : Task[KafkaConsumer[K, V]] =
    // Nothing is built until the Task runs; blocking marks the consumer setup as thread-blocking
    // work.
    Task.evalAsync:
      blocking:
        val consumer =
          KafkaConsumer[K, V](
            buildConfigMap(cxt, cfg),
            implicitly[Deserializer[K]].create,
            implicitly[Deserializer[V]].create)
        // The consumer is subscribed before it is returned, so the observable receives one already
        // attached to every listed topic.
        consumer.subscribe(topics.asJava)
        consumer

  def buildConfigMap(
      cxt: Context,
      config: KafkaConsumerConfig)
    : util.Map[String, Object] =
    val extras =
      // With no extras entry, the empty Document makes both lookups below fall back to the config
      // values.
      cxt.get(EXTRAS_FIELD).map(_.asDocument).map(bv => Document(bv)).getOrElse(Document())
    // For example, extras {"kafka-clientId": "x"} give clientId x, while groupId stays
    // config.groupId.
    val clientId = extras
      .get[BsonString]("kafka-clientId")
      .map(_.getValue)
      .getOrElse(config.clientId)
    val groupId = extras
      .get[BsonString]("kafka-groupId")
      .map(_.getValue)
      .getOrElse(config.groupId)
    log.info(s"Config built with clientId:$clientId, groupId:$groupId")
    // Only clientId and groupId are replaced; every other setting passes through from config
    // unchanged.
    config.copy(clientId = clientId, groupId = groupId).toJavaMap
