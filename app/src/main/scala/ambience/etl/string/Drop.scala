/*
 * Builds an ETL step that removes a fixed number of leading characters from one string field of
 * each record. The result goes to an output field, or back into the source field. buildPanel shows
 * the stored settings for editing, and savePanel decodes the submitted values into the step's
 * JSON. build decodes that same JSON to produce the record-mapping flow.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{integer, text}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object Drop extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("string.Drop")

  //
  //  Configuration
  //

  case class Info(field: String = "", output: String = "", length: Int = 0)

  //
  //  PanelBuilder
  //

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to empty names and zero length, so the panel still
    // opens.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val length = integer("length", "Length", info.length)
    val output = text("output", "Output", info.output)
    Task(Panel(field :: length :: output :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  //
  //  Builder
  //

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // When safeFieldName yields no name for output, the source field is overwritten in place.
    val outField: String = Util.safeFieldName(info.output).getOrElse(info.field)

    // string values lose their first `length` characters; anything else passes through unchanged
    from.map(doc =>
      BsonETL.get(doc, info.field) match {
        // Scala's drop never fails: "hello" with length 2 gives "llo", length 9 gives "", and zero
        // or negative leaves it whole.
        case Some(v: BsonString) => BsonETL.put(doc, outField, BsonString(v.getValue.drop(info.length)))
        case _ => doc
      }
    )
  }

  /**
   * Unlike buildPanel, a decoding failure here is reported as a BuildError rather than defaulted.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      run
    )
}
