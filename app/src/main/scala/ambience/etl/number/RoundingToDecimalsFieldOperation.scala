/*
 * Rounds a numeric field of each ETL record to a number of decimal places taken from a second
 * field of the same record, then writes the result to an output field. Subclasses supply the
 * rounding mode, the conversion back to a BSON number and a check on the input value. The panel
 * methods show and store the three field names as the step's JSON. build decodes that JSON and
 * plugs run into the record stream; run then calls operation, which checks valid before scaling
 * with buildBigDecimal.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.number.FieldValue.*
import ambience.etl.serverui.PanelItem.*
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import ambience.etl.Util.*
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.syntax.*
import io.circe.generic.auto.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNumber

import scala.math.BigDecimal.RoundingMode

abstract class RoundingToDecimalsFieldOperation extends PanelBuilder with LoggingHelper2 {

  /**
   * Used by setScale in both branches; for example, with HALF_UP and scale 1, 2.25 becomes 2.3.
   */
  val mode: RoundingMode.RoundingMode

  def toBsonNumber(value: BigDecimal): BsonNumber

  def valid(fieldValue: BsonNumber): Either[String, Unit]

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to empty field names, so the panel still opens.
    val info                      = step.json.as[Info].toOption getOrElse Info()

    val field1: Panel.Item        = text("field1", "Field", info.field1)
    val field2: Panel.Item        = text("field2", "Decimals Field", info.field2)
    val output: Panel.Item        = text("output", "Output", info.output)

    Task(Panel(List(field1, field2, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info] bimap (_.message ,{ info =>
        val json = info.asJson
        step.copy(json = json)
      })
    )

  case class Info(field1: String = "", field2: String = "", output: String  = "")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Success partially applies run, leaving a function from the incoming record stream to the
    // outgoing one.
    step
      .json
      .as[Info] bimap (
        error(step, _),
        run(cxt)(_)
      )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      // Records lacking either field pass through unchanged.
      if doc.contains(info.field1) && doc.contains(info.field2) then
        (getBsonFieldValue(doc, info.field1), getBsonFieldValue(doc, info.field2)) match
          // Illegal cases come before Null ones, so a null field1 with a non-integer decimals
          // field still logs.
          case (Illegal, _) => cxt.logRecord(doc, Debug(s"Field:${info.field1} is not numerical"))
          case (_, Illegal) => cxt.logRecord(doc, Debug(s"Decimals Field:${info.field2} is not an integer"))
          case (Null, _)    => Task.now(doc)
          case (_, Null)    => Task.now(doc)
          case (Number(fieldValue), Number(decimalFieldValue)) =>
            // setScale needs an Int, so a double such as 2.0 is rejected here.
            if decimalFieldValue.isInt32 then
              // When safeFieldName yields nothing, the result overwrites field1.
              val outField = safeFieldName(info.output) getOrElse info.field1
              operation(decimalFieldValue.intValue(), fieldValue) match {
                case Left(msg) => cxt.logRecord(doc, Debug(msg))
                case Right(v)  => Task(BsonETL.put(doc, outField, v))
              }
            else cxt.logRecord(doc, Debug(s"Decimals Field:${info.field2} is not an integer"))
          case e => cxt.logRecord(doc, Debug(s"Unexpected case ${e}"))
      else Task.now(doc)
    }

  def operation(scale: Int, fieldValue: BsonNumber): Either[String, BsonNumber] =
    valid(fieldValue).fold(
      msg => Left(msg),
      { _ =>
        Right(
          toBsonNumber(buildBigDecimal(scale, fieldValue))
        )
      }
    )

  // Doubles go through valueOf; every other number is read via its Decimal128 form
  def buildBigDecimal(scale: Int, fieldValue: BsonNumber): BigDecimal  =
    if fieldValue.isDouble then
      // A negative scale rounds left of the point; with HALF_UP, scale -1 turns 123.4 into 1.2E+2.
      BigDecimal.valueOf(fieldValue.asDouble.doubleValue)
        .setScale(scale, mode)
    else
      BigDecimal(fieldValue.decimal128Value.bigDecimalValue)
        .setScale(scale, mode)

}
