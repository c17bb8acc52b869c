package ambience
package etl
package binarystore

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonString
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import serverui._
/**
  * Writes binary content into a `BinaryStore` using some location information stored in a field.
  */
object BinaryStoreWriterField extends PanelBuilder with LoggingHelper2 {

  import Builder._

  override val stepType: ETLStepType = ETLStepType("binarystore.BinaryStoreWriterField")

  final case class Info(storeField: String = "")

  def build (cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      err =>error(step, err),
      info => run(cxt) (info)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unparseable or missing step JSON falls back to an empty Info, so the panel still opens with
    // a blank field instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task(Panel(List(PanelItem.text("storeField", "Binary Store Field", info.storeField))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(cxt: Context) (info: Info): BsonFlow = _.mapEval(doc => run(cxt, info, doc))

  // Stores the record's bytes at the location named by the field and records the resulting content id;
  // failures are logged against the record instead.
  def run(cxt: Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    (for {
      // Steps run in order and the first Left skips the rest, so nothing is written unless bytes,
      // content and location all resolve.
      bytes <- BinaryStoreCategory.getBytes(doc)
      content <- BinaryStoreCategory.buildContent(cxt, doc, bytes)
      location <- BinaryStoreCategory.getLocation(doc, info.storeField)
      contentId <- BinaryStoreCategory.write(location, content)
    } yield contentId).value.flatMap({
      // Sets or overwrites contentId on the record passed downstream.
      case Right(contentId) => Task.now(doc.updated("contentId" -> BsonString(contentId.value)))
      // Errors become a log entry for this record rather than failing the whole flow.
      case Left(err) => cxt.logRecord(doc, LogMessage.Error(err))
    })
  }

}
