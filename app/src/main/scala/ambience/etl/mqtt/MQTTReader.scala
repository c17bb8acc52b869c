/*
 * Turns an ETL step's JSON settings into an MQTT reading stage, and lets a UI panel edit them.
 * build decodes the settings into Info. A decoding failure becomes a build error; a success is
 * passed to run. buildPanel and savePanel carry the same four fields through the UI, with defaults
 * shown when stored settings fail to decode.
 */
package ambience.etl.mqtt

import com.alvator.arch.LoggingHelper2
import cats.implicits._
import io.circe.Json
import monix.eval.Task
import ambience.etl._
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.syntax._
import io.circe.generic.auto._
import monix.execution.Scheduler

object MQTTReader extends PanelBuilder with LoggingHelper2 {

  final case class Info(
      broker: String = "",
      topic: String = "",
      qos: Int = 1,
      sessionId: String = "")

  val stepType = ETLStepType("mqtt.MQTTReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable settings give a panel of default values rather than an error.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val serverField = PanelItem.text("broker", "Broker", info.broker)
    val topicField = PanelItem.text("topic", "Topic", info.topic)
    val qosField =
      PanelItem.select("qos", "QOS", Json.fromInt(info.qos), MQTTCategory.QOSChoices)
    val sessionField = PanelItem.text("sessionId", "Session Id", info.sessionId)
    
    Task(Panel(List(serverField, topicField, qosField, sessionField)))
  }

  /**
   * A decode failure returns circe's message as Left.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    from => 
      // Each incoming document starts its own reader, and flatMap flattens their outputs into one
      // stream.
      from.flatMap{ doc =>
        new MQTTReaderObservable(cxt, info, doc)
      }

  implicit val s: Scheduler = Scheduler.global
}
