/*
 * Runs a user-written formula against each record of an ETL stream and stores the result in the
 * record. The step keeps an `Info` (formula text and result field) as its JSON, which the panel
 * methods show and save. `build` decodes that JSON into a flow that parses the formula once. Each
 * incoming record then supplies its identifier values, and the computed value is written under the
 * result field. Parse or evaluation errors add an "error" field to the record and log it instead
 * of failing the stream.
 */
package ambience.businessrules.runtime.etl

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.formula.Calculator.Expression
import ambience.formula.{Calculator, Context => FormulaContext, Data, Parser}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.BsonETL
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue}

object Formula extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("business-rules.Formula")

  /**
   * Both defaults are empty, so a step whose JSON does not decode still opens with blank fields.
   */
  final case class Info(formula: String = "", result: String = "")
  type MaybeExpression = Either[ambience.formula.Error, Expression]

  /**
   * Each identifier is treated as a field path read from the record through `BsonETL.get`, and an
   * absent field gives None.
   */
  class LookupContext(doc: ETLRecord) extends FormulaContext {
    def lookUpIdentifier(id: Parser.Identifier): Option[ambience.formula.Data.Value] =
      BsonETL.get(doc, id.value) map {
        case value: BsonString => Data.StringValue(value.getValue)
        case value: BsonBoolean => Data.BooleanValue(value.getValue)
        case value: BsonInt32 => Data.LongValue(value.getValue)
        case value: BsonInt64 => Data.LongValue(value.getValue)
        // Dates become their epoch milliseconds, so formulas can do arithmetic on them.
        case value: BsonDateTime => Data.LongValue(value.getValue)
        case value: BsonDouble => Data.DoubleValue(value.getValue)
        // Converting to double can lose precision on large or very exact decimals.
        case value: BsonDecimal128 => Data.DoubleValue(value.getValue.doubleValue())
        // Other BSON types, such as arrays, documents or null, fall back to their string form.
        case value => Data.StringValue(String.valueOf(value))
      }
  }

  /**
   * A LongValue is always written as int64, even when it was read from an int32 or a date field.
   */
  def asBson(value: Data.Value): BsonValue =
    value match {
      case Data.StringValue(value) => BsonString(value)
      case Data.LongValue(value) => BsonInt64(value)
      case Data.DoubleValue(value) => BsonDouble(value)
      case Data.BooleanValue(value) => BsonBoolean(value)
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to an empty form rather than an error.
    val info = step.json.as[Info].toOption getOrElse Info()
    val formulaField = PanelItem.textArea(
      id = "formula", label = "Formula", rows = 8, value = info.formula
    )
    val resultField = PanelItem.text(
      id = "result", label = "Result", value = info.result
    )
    Task.now(Panel(List(formulaField, resultField)))
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes the circe message, and success re-encodes the Info as the step's
      // new JSON.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Partially applying the curried `run` yields the record-to-record flow function.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt, info)(_))

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      maybe <- parse(cxt, info)
      doc <- from
      // Monix `flatMap` concatenates, so output records keep input order, one task at a time.
      result <- Observable.fromTask(run(cxt, info, maybe, doc))
    } yield result

  def parse(cxt: Context, info: Info): Observable[MaybeExpression] =
    Observable.now(Calculator.buildExpression(info.formula))

  def run(
    cxt: Context, info: Info, maybe: MaybeExpression, doc: ETLRecord
  ): Task[ETLRecord] =
    maybe match {
      // A parse failure hits every record, and each one is tagged and logged.
      case Left(error) =>
        val msg = String.valueOf(error)
        cxt.logRecord(doc.updated("error" -> BsonString(msg)), LogMessage.Error(msg))

      case Right(expression) => run(cxt, info, expression, doc)
    }

  def run(
    cxt: Context, info: Info, expression: Expression, doc: ETLRecord
  ): Task[ETLRecord] = {
    val calcCxt = new LookupContext(doc)

    expression.result(calcCxt) flatMap {
      case Right(operand) => Task.now(BsonETL.put(doc, info.result, asBson(operand.value)))

      case Left(err) =>
        val msg = String.valueOf(err)
        cxt.logRecord(doc.updated("error" -> BsonString(msg)), LogMessage.Error(msg))
    }
  }
}
