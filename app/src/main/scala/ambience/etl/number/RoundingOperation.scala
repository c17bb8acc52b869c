/*
 * Base for ETL steps that round a numeric record field to a whole number and write the result to
 * an output field. Subclasses supply the rounding mode, a validity check and the final conversion
 * to a BSON number. The panel edits the field and output names held in the step JSON. build
 * decodes that JSON and returns run as the stream transform, which validates and rounds each
 * record, logging failures.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.syntax.EncoderOps
import io.circe.generic.auto.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonNumber

abstract class RoundingOperation extends PanelBuilder, LoggingHelper2:
   val mode: BigDecimal.RoundingMode.RoundingMode
   
   // Hooks
   def operation(value: BigDecimal): BsonNumber
   def valid(fieldValue: BsonNumber): Either[String, Unit]
   
   case class Info(field: String = "", output: String = "")
   
   override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
      // Missing or malformed step JSON falls back to an Info with empty names.
      val info: Info = step.json.as[Info].toOption.getOrElse(Info())
      val field = PanelItem.text("field", "Field", info.field)
      val output = PanelItem.text("output", "Output", info.output)
      Task(Panel(List(field, output)))
   end buildPanel
   
   def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
   : Task[Either[String, ETLStep]] =
      Task {
         results.as[Info] match
            case Left(err) => Left(err.message)
            // The step's JSON is replaced by the decoded Info; a decode failure returns its
            // message instead.
            case Right(info) => Right(step.copy(json = info.asJson))
      }
   end savePanel
   
   def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
      from.mapEval { doc =>
         // If the input field is not present, output is not set either
         if ! doc.contains(info.field) then Task.now(doc)
         else
            FieldValue.getBsonFieldValue(doc, info.field) match
               // A non-numeric value is handed to the context's record logger rather than written.
               case FieldValue.Illegal => cxt.logRecord(doc, LogMessage.Error(s"Field:${info.field} is not numerical"))
               // A null field value leaves the record unchanged.
               case FieldValue.Null => Task.now(doc)
               case FieldValue.Number(v) =>
                  // Falls back to the input field name when the output name is not usable
                  val outField = Util.safeFieldName(info.output).getOrElse(info.field)
                  operation(info)(doc, v) match
                     case Left(msg) => cxt.logRecord(doc, LogMessage.Error(msg))
                     case Right(v) => Task.now(BsonETL.put(doc, outField, v))
      }
   end run
   
   // Returns an error message on failure
   def operation(info: Info)(doc: ETLRecord, fieldValue: BsonNumber): Either[String, BsonNumber] =
      valid(fieldValue) match
         case Left(msg) => Left(msg)
         // The value passed to the hook is already rounded to scale 0 with mode, e.g. 2.5 under
         // HALF_UP becomes 3.
         case Right(_) => Right(operation(buildBigDecimal(fieldValue)))
   end operation
   
   /**
    * Doubles are read through their decimal string form; other numbers go through their Decimal128
    * form.
    */
   def buildBigDecimal(fieldValue: BsonNumber): BigDecimal =
      if fieldValue.isDouble
      then BigDecimal.valueOf(fieldValue.asDouble().doubleValue).setScale(0, mode)
      else BigDecimal(fieldValue.decimal128Value.bigDecimalValue).setScale(0, mode)
   end buildBigDecimal
   
   def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
      // A decode failure is reported through error as a BuildError.
      step.json.as[Info]
         .bimap(
            err => error(step, err),
            info => run(cxt)(info)
         )
   end build
   
end RoundingOperation
