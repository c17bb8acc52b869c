/*
 * Adds fields to each ETL record from content in a configured binary store, and supplies the
 * editor panel for that step's settings. The step's JSON decodes to Info, which build uses to make
 * the per-record flow. buildPanel shows the saved Info, and savePanel turns the panel's answers
 * back into step JSON.
 */
package ambience
package etl
package binarystore

import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.LogMessage._
import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import api._, BinaryStore._
import etl.Builder.Context
import etl.serverui.{PanelBuilder, PanelItem}
import panel.Panel
import BinaryStoreCategory._

object BinaryStoreReader extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("binarystore.BinaryStoreReader")

  /**
   * buildPanel uses these defaults when the step JSON does not decode, so a new step shows an
   * empty store and "contentId".
   */
  final case class Info (
    store:          String = "",
    contentIdField: String = "contentId"
)

  val Filename         = JsonLens.root.filename.string
  val MimeType         = JsonLens.root.mimeType.string

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; otherwise the flow is built from the decoded Info.
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    // The panel is built only after the full location list is collected; each location's value is
    // both the choice label and its JSON value.
    Elixir.get[BinaryStore].locations.toListL.map(
      locations => Panel(List(
        PanelItem.select(
          "store",
          "Binary Store",
          Json.fromString(info.store),
          locations.map(loc => Panel.SelectChoice(loc.value, Json.fromString(loc.value)))),
        PanelItem.text(
          "contentIdField",
          "ContentId Field",
          info.contentIdField))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Decode errors come back as message text; on success the step's JSON is replaced entirely by
    // the re-encoded Info.
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info): BsonFlow =
    _.mapEval(doc => run(cxt, info, doc))

  // Merges the stored content referenced by the record into it; on failure the error is logged
  // and the record passes through unchanged.
  def run(cxt: Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    (
      for {
        // The first Left stops the chain, so the later lookups do not run.
        location   <- getLocation(LocationId(info.store))
        content    <- getContent(doc, info.contentIdField, location)
        extras     <- contentToRecord(cxt, content)
      }
      yield doc ++ extras
    )
    .value.flatMap {
      case Right(out)  => Task.now(out)
      case Left(err)   => cxt.logT(Error(err)).as(doc)
    }
  }
}
