/*
 * An ETL step that, for each record, reads a formula from one configured field, evaluates it
 * against that same record's fields and stores the result in a second configured field. The two
 * field names live in Info, which buildPanel and savePanel edit as the step's JSON. build decodes
 * Info and returns the curried run as the flow. Per record, parse turns the formula text into an
 * Either, and the run overloads evaluate it. Parse or evaluation failures go to cxt.logRecord with
 * an "error" field added instead of a result.
 */
package ambience.businessrules.runtime.etl

import cats.implicits._
import com.alvator.mongodb.BsonETL.{get, getString, put}
import ambience.formula.Data.{BooleanValue, DoubleValue, LongValue, StringValue, Value}
import ambience.formula.{Calculator, Context, Parser}
import ambience.formula.Calculator.Expression
import ambience.etl.Builder
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.arch.{LogMessage, LoggingHelper2}
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue}

object FormulaField extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("business-rules.FormulaField")

  final case class Info(formulaField: String = "", result: String = "")
  type MaybeExpression = Either[ambience.formula.Error, Expression]

  /**
   * Resolves each formula identifier by looking up the record field with that name, so an absent
   * field gives None. Int32 and date-time values are widened to LongValue, and Decimal128 is
   * converted to a double.
   */
  class LookupContext(doc: ETLRecord) extends Context {
    def lookUpIdentifier(id: Parser.Identifier): Option[Value] =
      get(doc, id.value).map {
        case v: BsonString => StringValue(v.getValue)
        case v: BsonBoolean => BooleanValue(v.getValue)
        case v: BsonInt32 => LongValue(v.getValue.toLong)
        case v: BsonInt64 => LongValue(v.getValue)
        case v: BsonDateTime => LongValue(v.getValue)
        case v: BsonDouble => DoubleValue(v.getValue)
        case v: BsonDecimal128 => DoubleValue(v.getValue.doubleValue)
        // any other BSON type falls back to its string form
        case v => StringValue(s"$v")
      }
  }

  /**
   * Reverses the lookup mapping for the computed result, so every integer comes back as Int64. For
   * example, an Int32 5 is read as LongValue(5) and written back as BsonInt64(5).
   */
  def asBson(value: Value): BsonValue =
    value match {
      case StringValue(v) => BsonString(v)
      case LongValue(v) => BsonInt64(v)
      case DoubleValue(v) => BsonDouble(v)
      case BooleanValue(v) => BsonBoolean(v)
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that is missing or cannot be decoded falls back to an empty Info, so the panel
    // opens with blank fields instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val formulaField = text("formulaField", "Formula", info.formulaField)
    val resultField = text("result", "Result", info.result)
    Task.now(Panel(List(formulaField, resultField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError. On success, run is partially applied with the
    // decoded Info, which yields the record-stream transform.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt, info)(_)
    )

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>
      for {
        expression <- parse(cxt, info, doc)
        result <- Observable.fromTask(run(cxt, info, expression, doc))
      } yield result
    }

  /**
   * The formula is read from each record, so different records may carry different formulas. An
   * absent field becomes a Left and is never parsed.
   */
  def parse(cxt: Builder.Context, info: Info, doc: ETLRecord): Observable[MaybeExpression] =
    getString(doc, info.formulaField) match {
      case Some(text) => Observable.now(Calculator.buildExpression(text.getValue))
      case None => Observable.now(Left(ambience.formula.Error(s"Formula field ${info.formulaField} not found")))
    }

  def run(cxt: Builder.Context, info: Info, maybe: MaybeExpression, doc: ETLRecord): Task[ETLRecord] =
    maybe match {
      case Left(error) =>
        val msg = s"$error"
        cxt.logRecord(doc.updated("error" -> BsonString(msg)), LogMessage.Error(msg))
      case Right(expression) => run(cxt, info, expression, doc)
    }

  def run(cxt: Builder.Context, info: Info, expression: Expression, doc: ETLRecord): Task[ETLRecord] = {
    // A fresh context is built for each record, so identifiers resolve against this record only.
    val calcCxt = new LookupContext(doc)
    expression.result(calcCxt).flatMap {
      case Right(operand) => Task.now(put(doc, info.result, asBson(operand.value)))
      case Left(err) =>
        val msg = s"$err"
        cxt.logRecord(doc.updated("error" -> BsonString(msg)), LogMessage.Error(msg))
    }
  }
}
