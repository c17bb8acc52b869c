/*
 * Deletes the binary-store content referenced by each record passing through an ETL step, and
 * provides the panel for configuring that step. The step's JSON decodes to Info: build turns a
 * decoding failure into a BuildError, and otherwise returns a flow that calls the per-record run
 * on each record. buildPanel lists the store's locations as select choices, and savePanel writes
 * the edited Info back into the step JSON.
 */
package ambience.etl.binarystore

import ambience.api.BinaryStore.LocationId
import ambience.etl.Builder
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.BuildError
import ambience.etl.BsonFlow
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object BinaryStoreDeleter extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("binarystore.BinaryStoreDeleter")

  /**
   * The defaults fill the panel when the step's JSON fails to decode.
   */
  final case class Info(
    store: String = "",
    contentIdField: String = "contentId")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption getOrElse Info()
    for {
      locations <- Elixir.get[ambience.api.BinaryStore].locations.toListL
    } yield Panel(List(
      PanelItem.select("store", "Binary Store",
        Json.fromString(info.store), locations.map(loc => Panel.SelectChoice(loc.value, Json.fromString(loc.value)))),
      PanelItem.text("contentIdField", "ContentId Field", info.contentIdField)))
  }

  def savePanel(
      cxt: PanelBuilder.Context, step: ETLStep, results: Json
    ): Task[Either[String, ETLStep]] =
    // A decoding failure is returned as its message string; on success, the re-encoded Info
    // replaces the step's JSON.
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

  def run(cxt: Context)(info: Info): BsonFlow =
    _ mapEval { doc => run(cxt, info, doc) }

  /**
   * The chain stops at the first Left, so a location or content id that cannot be resolved skips
   * the delete.
   */
  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val result = for {
      location <- BinaryStoreCategory.getLocation(LocationId(info.store))
      // getContentId returns a plain Either, so it is wrapped in Task to fit the EitherT chain.
      contentId <- EitherT(Task { BinaryStoreCategory.getContentId(doc, info.contentIdField) })
      _ <- BinaryStoreCategory.deleteContent(cxt, location, contentId.value)
    } yield ()

    // Failures are logged against the record; the record is passed on either way.
    result.value.flatMap {
      case Right(_) => Task.now(doc)
      case Left(err) => cxt.logRecord(doc, Error(err))
    }
  }

}
