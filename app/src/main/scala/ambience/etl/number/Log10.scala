/*
 * Defines an ETL step that writes the base-10 logarithm of one numeric field into another field of
 * each record, along with the panel that edits those two field names. The settings are decoded
 * from the step's JSON as Info. build wraps a decode failure in a BuildError and otherwise gives
 * Info to run, which maps the record stream. savePanel decodes the submitted panel values and
 * stores them back into the step's JSON.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.etl.{BuildError, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.given
import monix.eval.Task
import monix.reactive.Observable

object Log10 extends PanelBuilder:
  final case class Info(field: String = "", result: String = "")

  val stepType: ETLStepType = ETLStepType("number.Log10")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step); a successful Info partially
    // applies run to make the flow.
    step.json.as[Info].bimap(error(step), run)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or undecodable settings fall back to empty names, so the panel still opens.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field  = text("field", "Field", info.field)
    val result = text("result", "Result", info.result)
    Task(Panel(List(field, result)))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task:
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))

  import scala.math.log10

  import org.mongodb.scala.bson.{
    BsonDecimal128 as MBsonDecimal128,
    BsonDouble as MBsonDouble,
    BsonInt32 as MBsonInt32,
    BsonInt64 as MBsonInt64
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // If either name is empty, the stream passes through untouched.
    if info.field.isEmpty() || info.result.isEmpty() then from
    else
      from.map: doc =>
        // Every numeric BSON type becomes a Double; for example, an Int32 of 100 gives 2.0, zero
        // gives negative infinity, and a negative number gives NaN.
        val optResult = BsonETL.get(doc, info.field).flatMap {
          case v: MBsonDouble     => Some(MBsonDouble(log10(v.getValue)))
          case v: MBsonInt32      => Some(MBsonDouble(log10(v.getValue)))
          case v: MBsonInt64      => Some(MBsonDouble(log10(v.getValue)))
          case v: MBsonDecimal128 => Some(MBsonDouble(log10(v.getValue.doubleValue)))
          case _                  => // Not a number!
            None
        }
        // Records whose field is absent or not a number are returned unchanged.
        optResult.map(BsonETL.put(doc, info.result, _)).getOrElse(doc)
