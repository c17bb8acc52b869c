/*
 * Groups the daemon MQTT reader, MQTT reader and MQTT writer builders into one ETL step category
 * and registers them with the step builder registry.
 */
package ambience
package etl
package mqtt

import ambience.etl.mqtt.daemon.DaemonMQTTReader
import ambience.panel.Panel._
import io.circe.Json

object MQTTCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(DaemonMQTTReader, MQTTReader, MQTTWriter)

  override lazy val definition: ETLStepCategory =
    ETLStepCategory(categoryId = "Category.mqtt", stepTypes = all.map(_.stepType))

  /**
   * Select choices map each MQTT QoS level to its protocol value 0, 1 or 2.
   */
  val QOSChoices = List(
    SelectChoice("At Most Once", Json.fromInt(0)),
    SelectChoice("At Least Once", Json.fromInt(1)),
    SelectChoice("Exactly Once", Json.fromInt(2))
  )

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("mqtt-etl")
  }
}
