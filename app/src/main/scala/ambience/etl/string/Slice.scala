/*
 * Configures and runs an ETL step that cuts a substring out of a record's string field. buildPanel
 * shows the step's stored JSON as four form inputs, savePanel decodes the submitted form back into
 * that JSON, and build decodes the same JSON into a flow that run applies to each streamed record.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import scala.util.Try

object Slice extends PanelBuilder with LoggingHelper2 {
  case class Info(field: String = "", output: String = "", from: Int = 0, to: Int = 0)
  val stepType: ETLStepType = ETLStepType("string.Slice")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Missing or malformed JSON falls back to the defaults, so from and to both start at 0.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field  = text("field", "Field", info.field)
    val from  = integer("from", "From", info.from)
    val to  = integer("to", "To", info.to)
    val output  = text("output", "Output", info.output)
    Task(Panel(List(field, from, to, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
  }

  // Writes the slice of the field's string into the output field (or the field itself);
  // a document that cannot be updated passes through unchanged.
  def run(cxt: ambience.etl.Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    from.mapEval { doc =>
      // Slice clamps the indices: "abcdef" with from 1 and to 4 gives "bcd", a to past the end
      // stops at the end, and a from at or beyond to gives an empty string.
      StringCategory.getString(cxt)(info.field)((doc, str) =>
        Task.now(Try(BsonETL.put(doc, outField, BsonString(str.slice(info.from, info.to)))).toOption.getOrElse(doc))
      )(doc)
    }
  }

  /**
   * A decode failure becomes a BuildError; otherwise run is curried with the decoded settings.
   */
  def build(cxt: ambience.etl.Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info]
    .bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
}
