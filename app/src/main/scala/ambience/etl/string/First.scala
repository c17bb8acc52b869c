/*
 * Configures and runs a pipeline step that cuts a string field down to its first characters. The
 * step's settings (source field, output field, length) are stored as JSON in the step and decoded
 * into Info. buildPanel and savePanel read and write those settings through an editor panel. build
 * decodes the same JSON and returns the record transform from run.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.Util.safeFieldName
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem.{integer, text}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.catsSyntaxEither
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object First extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("string.First")

  case class Info(field: String = "", output: String = "", length: Int = 0)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // JSON that is missing or does not decode falls back to Info(), so the panel opens with empty
    // fields and length 0.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field  = text("field", "Field", info.field)
    val length = integer("length", "Length", info.length)
    val output = text("output", "Output", info.output)

    Task(Panel(List(field, length, output)))
  }

  /**
   * A decode failure becomes Left with the circe message; on success only the step's json is
   * replaced.
   */
  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  // Keeps the first `length` characters of the field, written to `output` if valid, else back into `field`.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val outField = safeFieldName(info.output).getOrElse(info.field)
    from.mapEval { (doc: Document) =>
      // For "abcdef", length 3 gives "abc"; a length past the end keeps the whole string, and zero
      // or negative gives "".
      StringCategory.getString(cxt)(info.field)((doc, s) =>
        Task.now(BsonETL.put(doc, outField, BsonString(s.take(info.length))))
      )(doc)
    }
  }

  /**
   * Bad settings fail here as a BuildError, before any record flows.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt)(info)
      )
  }
}
