/*
 * Joins the elements of an array field in each ETL record into one string and writes it back into
 * the record. The step's settings (field, separator, output) are stored in the step's JSON as
 * Info; buildPanel shows them as three text inputs, and savePanel decodes the submitted form back
 * into that JSON. build decodes the same JSON and hands it to run, which maps over the record
 * stream.
 */
package ambience.etl.array.reduce

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

import scala.jdk.CollectionConverters.ListHasAsScala

object Concat extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("array.reduce.Concat")

  case class Info(field: String = "", separator: String = ",", output: String = "")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    import ambience.etl.serverui.PanelItem._

    // Missing or undecodable settings fall back to defaults: empty field and output, comma
    // separator.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    val separator = text("separator", "Separator", info.separator)
    val output = text("output", "Output", info.output)

    Task(Panel(List(field, separator, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json) = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError; otherwise run, partially applied to info, is the
    // flow.
    step.json.as[Info].bimap(error(step, _), run)
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      doc.get[BsonArray](info.field) match {
        // When the field yields no array, the record passes through unchanged.
        case None => doc
        case Some(v) =>
          // If safeFieldName rejects the output name, the joined string overwrites the source
          // field.
          val outField = Util.safeFieldName(info.output).getOrElse(info.field)
          // For example, elements a, b, c with separator "," give "a,b,c".
          val result = v.getValues.asScala.map(BsonUtils.asString).mkString(info.separator)

          BsonETL.put(doc, outField, BsonString(result))
      }
    }
  }
}
