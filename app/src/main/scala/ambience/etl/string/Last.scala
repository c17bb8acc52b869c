/*
 * Builds an ETL step that writes the trailing characters of a string field to an output field. The
 * panel edits an Info stored as the step's JSON, and build decodes that same JSON into a flow that
 * runs run on each record.
 */
package ambience.etl.string

import cats.syntax.either._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import ambience.bson.BsonETL._
import ambience.etl._
import ambience.etl.serverui._
import ambience.etl.Util._
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._, io.circe.syntax._
import io.circe._

/**
  * Extracts the last N characters of a string field.
  */
object Last extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("string.Last")

  case class Info(field: String = "", output: String = "", length: Int = 0)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    // Unreadable JSON opens the panel with empty defaults instead of failing.
    val info = step.json.as[Info].toOption getOrElse Info()

    val field = PanelItem.text("field", "Field", info.field)
    val length = PanelItem.integer("length", "Length", info.length)
    val output = PanelItem.text("output", "Output", info.output)

    Task {
      Panel(List(field, length, output))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    // Failures return the decoder message; success replaces the step's JSON with the re-encoded
    // Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // falls back to overwriting the source field when no usable output name is given
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)

    from.mapEval(
      doc =>
        StringCategory
          .getString(cxt, info.field, { (doc, s) =>
            // For example "abcdef" with length 3 gives "def"; a length of zero or less gives an
            // empty string.
            Task.now(put(doc, outField, BsonString(s.takeRight(info.length))))
          }, doc)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode failures become a BuildError; success yields run partially applied to cxt and info.
    step.json
      .as[Last.Info]
      .bimap(
        error(step, _), { info => (from: Observable[ETLRecord]) =>
          run(cxt)(info)(from)
        }
      )
  }
}
