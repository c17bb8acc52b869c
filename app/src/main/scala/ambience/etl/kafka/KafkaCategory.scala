/*
 * Groups the Kafka reader step builders into one ETL category and keeps named Kafka server
 * settings read from the application config. Each server gets a consumer and a producer config
 * built from the same sub-block. The getters look a server up by name, and register adds every
 * builder plus the kafka-etl translations to the step registry.
 */
package ambience.etl.kafka

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.Elixir
import com.typesafe.config.Config
import monix.kafka.{KafkaConsumerConfig, KafkaProducerConfig}

object KafkaCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(DaemonKafkaReader, KafkaReader)

  /**
   * The category lists each builder's step type in the order of all.
   */
  lazy val definition: ETLStepCategory = ETLStepCategory("Category.kafka",
    all.map(b => b.stepType)
  )

  final case class Server(name: String, consumer: KafkaConsumerConfig, producer: KafkaProducerConfig)
  /**
   * Loaded once on first use of the object; a missing ambience.kafka section makes Typesafe Config
   * throw, failing initialisation.
   */
  private val servers: Map[String, Server] = loadServers
  def getAvailableServers(): Set[String] = servers.keySet
  /**
   * An unknown name gives None rather than an error.
   */
  def getConsumerConfig(name: String): Option[KafkaConsumerConfig] = servers.get(name).map(_.consumer)
  def getProducerConfig(name: String): Option[KafkaProducerConfig] = servers.get(name).map(_.producer)

  // Every key under "ambience.kafka" names one server with its consumer and producer settings.
  def loadServers: Map[String, Server] = {
    val config = Elixir.get[Config]
    import scala.jdk.CollectionConverters._
    val root: Config = config.getConfig("ambience.kafka")
    config.getObject("ambience.kafka").keySet().asScala
      .map(key => key -> Server(key, KafkaConsumerConfig(root.getConfig(key)), KafkaProducerConfig(root.getConfig(key))))
      .toMap
  }

  def register(): Unit = {
    all.foreach { (builder: Builder) =>
      StepBuilderRegistry.register(builder)
    }

    StepBuilderRegistry.addI18N("kafka-etl")

  }
}
