/*
 * Base for ETL steps that reduce a BSON array field to one value, with subclasses supplying
 * transform. Step settings are an Info holding the source field and the output name, stored as the
 * step's JSON. The panel methods edit those settings, and build decodes them into a stream flow
 * that applies run.
 */
package ambience.etl.array.reduce

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, Util}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem.text
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters.ListHasAsScala

abstract class ArrayReduceStepBase extends PanelBuilder with LoggingHelper2 {

  case class Info(field: String = "", output: String = "")

  def transform(ba: BsonArray): Option[BsonValue]

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable JSON falls back to empty settings, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val output = text("output", "Output", info.output)
    Task(Panel(List(field, output)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure returns circe's message; success stores the re-encoded Info, dropping keys
    // Info lacks.
    Task { results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson)) }

  // Writes the reduced array value to the output field (or back to the source field when no safe output name is given)
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map {
      doc =>
        doc.get[BsonArray](info.field) match {
          // Records without an array at the field pass through unchanged.
          case None => doc
          case Some(v) =>
            val outField = Util.safeFieldName(info.output).getOrElse(info.field)
            // If transform yields None, the record is left untouched.
            transform(v).map(bv => BsonETL.put(doc, outField, bv)).getOrElse(doc)
        }
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Invalid settings fail the build; otherwise run, given its Info, becomes the flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(info))

  /**
   * Helper for subclasses to work on the array as a Scala list.
   */
  def toList(ba: BsonArray): List[BsonValue] =
    ba.getValues.asScala.toList

}
