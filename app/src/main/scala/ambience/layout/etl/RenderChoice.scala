/*
 * Routes each record to a renderer based on a mime type held in one of its fields, and lets that
 * field's name be edited on a panel. Step settings are the step JSON deep-merged over the defaults
 * of Info, then decoded; build turns them into a record flow, and savePanel stores the decoded
 * result back into the step.
 */
package ambience.layout.etl

import cats.implicits._

import com.alvator.arch.{LogMessage, LoggingHelper2, MimeType, MimeTypes}

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object RenderChoice extends PanelBuilder with LoggingHelper2 {
  final case class Info(
      mimeTypeField: String = ""
  )

  val stepType: ETLStepType = ETLStepType("layout.RenderChoice")
  val InfoJson: Json        = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Keys in the step JSON override the defaults, so a missing key falls back to an empty field
    // name.
    val json = InfoJson.deepMerge(step.json)

    // A decode failure becomes a BuildError; on success, run is partly applied to the context and
    // settings, leaving the stream function.
    json.as[Info] bimap (error(step, _), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Settings that fail to decode show the defaults instead of failing the panel.
    val info = json.as[Info].toOption getOrElse Info()

    val datasetField = PanelItem.text("mimeTypeField", "Mime-Type Field", info.mimeTypeField)

    Task.now(Panel(List(datasetField)))
  }

  @SuppressWarnings(Array("org.wartremover.warts.Any"))
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)

      json.as[Info] bimap (_.message, info => step.copy(json = info.asJson))
    }

  // Routes each record to the renderer named by its mime-type field; records without the field pass through.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty field name turns routing off, and the stream is returned unchanged.
    if (info.mimeTypeField.isEmpty) {
      from
    } else {
      from.mapEval { doc =>
        val mimeType = doc.get[BsonString](info.mimeTypeField) map (s => MimeType(s.getValue))

        mimeType match {
          case Some(MimeTypes.HTML) =>
            RenderHTML.buildDocument(cxt, doc)

          case Some(MimeTypes.PDF) =>
            RenderPDF.buildDocument(cxt)(doc)

          case Some(MimeTypes.XLSX) =>
            RenderXLSX.buildDocument(cxt, doc)

          // Any other mime type is not rendered; the record goes through logRecord with a warning.
          case Some(mimeType: MimeType) =>
            cxt.logRecord(doc, LogMessage.Warn("Unsupported mime-type: " + mimeType))

          case None => Task.now(doc)
        }
      }
    }
}
