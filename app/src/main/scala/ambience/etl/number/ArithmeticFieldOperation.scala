/*
 * Applies a two-operand numeric operation, supplied by a subclass through fieldOperation, to each
 * record of an ETL stream. The step's settings (two input field names and an output name) are
 * edited in a three-text-field panel, stored as step JSON by savePanel, then decoded by build,
 * which binds them into run. run passes through records missing either field or holding a null,
 * logs records with a non-numeric field or a failed operation, and otherwise writes the result
 * into the record.
 */
package ambience.etl.number

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNumber

import ambience.panel.Panel
import ambience.bson.BsonETL
import ambience.etl.{BuildError, BsonFlow, Builder, ETLRecord, ETLStep, Util}
import ambience.etl.number.FieldValue._
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder

abstract class ArithmeticFieldOperation extends PanelBuilder with LoggingHelper2 {

  case class Info(field1: String = "", field2: String = "", output: String = "")

  val categoryType: String

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber]

  val valueFieldName = "Value"

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Absent or undecodable step JSON falls back to empty strings, so the panel still opens with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field1 = PanelItem.text("field1", "Field 1", info.field1)
    val field2 = PanelItem.text("field2", "Field 2", info.field2)
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field1, field2, output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(
      doc =>
        if (!doc.contains(info.field1) || !doc.contains(info.field2))
          Task.now(doc)
        else
          (FieldValue.getBsonFieldValue(doc, info.field1), FieldValue.getBsonFieldValue(doc, info.field2))
            match {
            // The Illegal cases come before the Null cases, so a record with one non-numeric field
            // and one null field is logged rather than passed through.
            case (Illegal, _) => cxt.logRecord(doc, Error("Field:" + info.field1 + " is not numerical"))
            case (_, Illegal) => cxt.logRecord(doc, Error("Field:" + info.field2 + " is not numerical"))

            case (Null, _) => Task.now(doc)
            case (_, Null) => Task.now(doc)

            case (Number(n1), Number(n2)) => {
              // Without a valid output name the result overwrites field1
              val outField = Util.safeFieldName(info.output).getOrElse(info.field1)
              fieldOperation(n1, n2) match {
                case Left(msg) => cxt.logRecord(doc, Error(msg))
                case Right(v)  => Task.now(BsonETL.put(doc, outField, v))
              }
            }

            case e => cxt.logRecord(doc, Error("Unexpected case " + e))
          }
    )

  /**
   * A decoding failure becomes a BuildError through error(step, err); success yields the flow with
   * cxt and info already bound.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
}
