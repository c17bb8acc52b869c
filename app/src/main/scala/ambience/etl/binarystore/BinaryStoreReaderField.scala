package ambience
package etl
package binarystore

import scala.util.Either

import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

// This object contains the definition of a transform. It has a single method, `build` that converts the
// JSON stored in the MongoDB version of the ETLStep into workable code. This code can have a simple
// signature like that of run below or it can be much more complex. It will depend on what is being built
// In this case, the run is very simple and only needs the Info.
object BinaryStoreReaderField extends PanelBuilder with LoggingHelper2 {

  final case class Info(storeField: String = "", contentIdField: String = "contentId")

  override val stepType: ETLStepType = ETLStepType("binarystore.BinaryStoreReaderField")

  /**
    * build does basic error handling and conversion of the json into a case class that can be used
    * with the "run" below.
    */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      info <- step.json.as[Info].leftMap(error(step))
    } yield run(cxt)(info)

  /**
    * Each factory must have build panel and save panel
    */
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now {
    // Undecodable step JSON falls back to the Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Panel(
      List(
        PanelItem.text("storeField", "Binary Store Field", info.storeField),
        PanelItem.text("contentIdField", "ContentId Field", info.contentIdField),
      )
    )
  }

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // Only the two Info fields are re-encoded, so any other keys in results are not kept.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  /**
    * run implements the custom code of the transform. For each record it looks up the binary store
    * location named by storeField, fetches the content whose id is in contentIdField, and merges the
    * fields produced from that content into the record. Failures are logged against the record.
    */
  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    // mapEval runs one record's Task at a time and keeps records in input order.
    _.mapEval(run(cxt, info, _))

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    // Each step needs the one before it, so the first Left skips the rest and no extras are
    // merged.
    val result = for {
      location <- BinaryStoreCategory.getLocation(doc, info.storeField)
      content  <- BinaryStoreCategory.getContent(doc, info.contentIdField, location)
      extras   <- BinaryStoreCategory.contentToRecord(cxt, content)
    } yield doc ++ extras

    // A failed lookup does not fail the stream: the error is passed to logRecord together with the
    // unchanged input record.
    result.value.flatMap {
      case Right(out) => Task.now(out)
      case Left(err)  => cxt.logRecord(doc, LogMessage.Error(err))
    }
  }
}
