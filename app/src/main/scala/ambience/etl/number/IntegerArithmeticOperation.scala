/*
 * Turns an integer-arithmetic ETL step into a settings panel and a record flow, leaving the
 * arithmetic itself to subclasses through operation. The step's JSON decodes into Info, which
 * fills the panel, is rewritten from panel results, and is checked by build before run maps each
 * record.
 */
package ambience.etl.number

import ambience.bson.BsonETL._
import ambience.etl.number.FieldValue._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.Util
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

import cats.implicits._

abstract class IntegerArithmeticOperation extends PanelBuilder with LoggingHelper2 {

  val categoryType: String

  case class Info(
    field: String = "",
    output: String = "",
    value: Int = 0)

  // Combines the configured integer with the record's numeric field value.
  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber]

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Undecodable settings fall back to empty field and output names and value 0, so the panel
    // still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fld = PanelItem.text("field", "Field", info.field)
    val vl = PanelItem.integer("value", "Value", info.value, validation = true)
    val out = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(fld, vl, out)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // Decode failures come back as the circe message; on success only the step's json is replaced.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => {
      // Records lacking the field pass through unchanged, as do null values below.
      if (!doc.contains(info.field))
        Task.now(doc)
      else
        getBsonFieldValue(doc, info.field) match {
          case Illegal =>
            // Non-numeric values are not transformed; the record's outcome is whatever logRecord
            // returns.
            cxt.logRecord(doc, Error(s"Field:${info.field} is not numerical"))
          case Null =>
            Task.now(doc)
          case Number(n) =>
            // When the output name yields no safe field name, the result overwrites the source
            // field.
            val outField = Util.safeFieldName(info.output).getOrElse(info.field)
            // The configured integer is widened to 64 bits and passed first, the field's value
            // second.
            operation(BsonInt64(info.value.toLong), n) match {
              case Left(msg) => cxt.logRecord(doc, Error(msg))
              case Right(v) =>
                Task.now(put(doc, outField, v))
            }
        }
    })

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A bad configuration fails once at build time instead of on every record.
    step.json.as[Info].bimap(err => error(step, err), info => {
      (from: Observable[ETLRecord]) =>
        run(cxt)(info)(from)
    })
}
