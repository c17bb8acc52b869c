/*
 * Builds a form ETL step that writes a short-lived alert into each record. buildPanel and
 * savePanel turn the step's stored JSON into three editable fields and back, filling missing keys
 * from Info's defaults via deepMerge. build decodes that same JSON and returns run, which puts the
 * type, a per-record message and an expiry time into each record.
 */
package ambience.form.etl

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

/* An ETL form step that lets the user enter a message that will be added
 * to the public part of the document so that it can be easily picked up
 * by the client as an alert. */

object AddAlert extends PanelBuilder with LoggingHelper2 {

  /**
   * Milliseconds added to the current time to form "until", so an alert lapses ten seconds after
   * its record is processed.
   */
  val UntilDelay = 10000L

  val stepType = ETLStepType("form.AddAlert")

  final case class Info(
      alertId: String = "",
      alertType: String = "info",
      alertMessage: String = "")

  val InfoJson = Info().asJson

  val choices = List("info", "quick-info", "warn", "error").map(asChoice)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Merging the step JSON over the defaults keeps defaults for absent keys, e.g. a step holding
    // only alertId gets alertType "info".
    val json = InfoJson.deepMerge(step.json)
    // A decode failure falls back to an all-default Info instead of failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())

    val alertId = PanelItem.text("alertId", "Alert Id", info.alertId)
    val alertType = PanelItem.select("alertType",
                                     "Alert Type",
                                     Json.fromString(info.alertType),
                                     choices)
    val alertMessage =
      PanelItem.text("alertMessage", "Alert Message", info.alertMessage)

    Task {
      Panel(List(alertId, alertType, alertMessage))
    }
  }

  def asChoice(s: String): SelectChoice = SelectChoice(s, Json.fromString(s))

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // A decode error becomes its message in Left; on success the step's JSON is replaced by the
      // normalized Info.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info)(
      from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      val msg = Util.substituteDocumentValues(info.alertMessage, doc)
      val content = BsonDocument("type" -> BsonString(info.alertType),
                                 "message" -> BsonString(msg),
                                 "until" -> BsonInt64(System
                                   .currentTimeMillis() + UntilDelay))
      cxt.logT(Debug(s"Setting message to $msg")).map { _ =>
        // Steps sharing an alertId write to the same key and overwrite each other.
        BsonETL.put(doc, s"elxPublic.${info.alertId}", content)
      }
    }

  def build(cxt: Builder.Context,
            step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // On success this yields run with cxt and info already applied, leaving only the record stream
    // to supply.
    json.as[Info].bimap(error(step, _), run(cxt, _))
  }
}
