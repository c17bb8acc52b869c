/*
 * Defines an ETL step that reads messages from a JMS topic. The step's JSON config decodes to
 * Info, which drives both the settings panel (server, topic, read mode) and the flow built by run.
 * Edited panel results are decoded and written back as the step's JSON.
 */
package ambience.etl.jms

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object JMSTopicReader extends PanelBuilder with LoggingHelper2 {
  /**
   * Defaults let buildPanel fall back to Info() when the step JSON doesn't decode, showing empty
   * server and topic in bytes mode.
   */
  final case class Info(server: String = "", topic: String = "", mode: String = BytesMode)

  val JsonMode = "json"
  val BytesMode = "bytes"
  val StringMode = "string"

  val ModeChoices =
    List(BytesMode, JsonMode, StringMode)
      .map(s => Panel.SelectChoice(s, Json.fromString(s)))

  val stepType = ETLStepType("jms.JMSTopicReader")

  import PanelItem.*

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure is passed to error(step) to become the BuildError.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info))

  /**
   * Evaluated once at object initialisation, so servers added later won't appear; names are sorted
   * alphabetically.
   */
  val ServerChoices = JMSCategory
    .getAvailableServers()
    .toList.sorted
    .map(s => Panel.SelectChoice(s, Json.fromString(s)))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val serverField = select("server", "Server", Json.fromString(info.server), ServerChoices)
    val topicField = text("topic", "Topic", info.topic)
    val modeField = select("mode", "Read As", Json.fromString(info.mode), ModeChoices)

    monix.eval.Task(Panel(List(serverField, topicField, modeField)))
  }

  /**
   * A decode failure returns circe's message as Left; otherwise only the step's json field is
   * replaced.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    monix.eval.Task(
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    )

  // Each incoming document starts a JMS topic subscription whose records are merged into the flow.
  def run(cxt: Context)(info: Info): BsonFlow =
    from => from.flatMap(doc => JMSReaderObservable(cxt, info, doc))
}
