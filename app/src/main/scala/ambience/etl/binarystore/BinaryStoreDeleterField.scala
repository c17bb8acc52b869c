/*
 * Deletes binary-store content named by each record as records flow through an ETL step. The
 * step's JSON is decoded into Info, which holds the names of the fields that carry the store
 * location and the content id. For each record, those fields are looked up and the matching
 * content is deleted. The record itself passes on unchanged. The panel methods show and save the
 * two field names.
 */
package ambience.etl.binarystore

import ambience.etl.binarystore.BinaryStoreCategory.{getContentId, getLocation}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

//
// -- ETLStep definition to delete content from a binary store for each document
// -- The content to be deleted uses location and contentId identified from each doc
// --

object BinaryStoreDeleterField extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("binarystore.BinaryStoreDeleterField")

  /**
   * These defaults also fill the panel when the step's JSON fails to decode.
   */
  final case class Info(storeField: String = "", contentIdField: String = "contentId")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError, and the flow is never built.
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // toOption drops the decode error, so a malformed step still opens with default values.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val storeField = PanelItem.text("storeField", "Binary Store Field", info.storeField)
    val contentIdField = PanelItem.text("contentIdField", "ContentId Field", info.contentIdField)
    Task.now(Panel(List(storeField, contentIdField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    from => from.mapEval(doc => run(cxt, info, doc))

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    val result = for {
      location <- getLocation(doc, info.storeField)
      // getContentId returns a plain Either, so it is wrapped in Task and EitherT to join the
      // chain.
      contentId <- EitherT(Task(getContentId(doc, info.contentIdField)))
      // The chain stops at the first Left, so no delete runs if either field lookup fails.
      result <- BinaryStoreCategory.deleteContent(cxt, location, contentId.value)
    } yield ()
    // failures are logged and the document is passed on unchanged
    result.value.flatMap {
      case Right(id) =>
        Task.now(doc)
      case Left(err) =>
        cxt.logT(Error(err)).as(doc)
    }
  }

}
