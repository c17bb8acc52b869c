/*
 * Rounds a numeric field of each ETL record to a set number of decimals and writes the result
 * either to an output field or back over the input field. Info holds the field, decimals and
 * output settings. buildPanel and savePanel move Info between the step's JSON and an editable
 * panel. build decodes Info and wires run into the flow. Per record, operation calls the
 * subclass's valid check, rounds in buildBigDecimal with the subclass's mode, and converts with
 * toBsonNumber.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.*
import ambience.etl.number.FieldValue.*
import ambience.panel.*
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNumber

abstract class RoundingToDecimalsOperation
    extends PanelBuilder with LoggingHelper2:

  case class Info(
    field: String = "",
    decimals: Int = 0,
    output: String = ""
  )

  val mode: BigDecimal.RoundingMode.RoundingMode

  def toBsonNumber(value: BigDecimal): BsonNumber
  def valid(fieldValue: BsonNumber): Either[String, Unit]

  override def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] =
    import PanelItem.*

    val json = step.json
    // JSON that does not decode falls back to an empty Info with zero decimals, so the panel still
    // opens for a new or broken step.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val output = text("output", "Output", info.output)
    val decimals = integer("decimals", "Decimals", info.decimals)

    Task(Panel(field :: output :: decimals :: Nil))

  end buildPanel

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info =>
        step.copy(json = info.asJson)
      )
    }

  def run(
    cxt: Builder.Context
  )(
    info: Info
  )(
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    from.mapEval { doc =>
      // Records lacking the field, and records whose field is null, pass through unchanged.
      if !doc.contains(info.field) then Task(doc)
      else
        getBsonFieldValue(doc, info.field) match
          case Illegal =>
            cxt.logRecord(doc,
              LogMessage.Debug(s"Field:${info.field} is not numerical")
            )
          case Null => Task(doc)
          case Number(n) =>
            // When safeFieldName yields None for the output name, the rounded value overwrites the
            // input field.
            val outField = Util.safeFieldName(info.output).getOrElse(info.field)
            operation(info)(doc, n) match
              case Left(msg) => cxt.logRecord(doc, LogMessage.Debug(msg))
              case Right(v) => Task(BsonETL.put(doc, outField, v))
    }

  def operation(
    info: Info
  )(
    doc: ETLRecord,
    fieldValue: BsonNumber
  ): Either[String, BsonNumber] =
    valid(fieldValue) match
      case Left(msg) => Left(msg)
      case Right(_) =>
        Right(toBsonNumber(buildBigDecimal(info.decimals, fieldValue)))

  def buildBigDecimal(scale: Int, fieldValue: BsonNumber): BigDecimal =
    // doubles are rounded from their decimal form, other numbers via Decimal128
    if fieldValue.isDouble then
      // For example, the double 2.675 becomes BigDecimal 2.675 here, so a HALF_UP mode at scale 2
      // gives 2.68 rather than rounding its binary value down.
      BigDecimal
        .valueOf(fieldValue.asDouble.doubleValue)
        .setScale(scale, mode)
    else
      BigDecimal(fieldValue.decimal128Value.bigDecimalValue)
        .setScale(scale, mode)

  def build(
    cxt: Builder.Context, step: ETLStep
  ): Either[BuildError, BsonFlow] =
    val json = step.json
    // A decode failure is turned into a BuildError for this step instead of a flow.
    json.as[Info].bimap(error(step), info => run(cxt)(info))
end RoundingToDecimalsOperation
