/*
 * Splits an integer field of each record into near-equal integer parts and emits one copy of the
 * record per part, with that part written to a result field. The three field names are stored as
 * step JSON. The panel edits them as three text fields, and savePanel writes them back. build
 * decodes that JSON into a flow that flat-maps each record through run and merge. A record missing
 * either Int32 field passes through unchanged.
 */
package ambience.etl.number.integerops

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as BuildContext
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object DivideSeparateField extends PanelBuilder:
    val stepType = ETLStepType("number.integer.DivideSeparateField")

    final case class Info(numeratorField: String = "", denominatorField: String = "", resultField: String = "")

    final case class State(amount: Int, parts: List[Int] = Nil)

    // Panel --------------------------------------------------------------------------------------

    def buildPanel(cxt: BuildContext, step: ETLStep): Task[Panel] =
        // JSON that is absent or won't decode falls back to empty field names, so the panel still
        // opens.
        val info = step.json.as[Info].toOption.getOrElse(Info())

        val numeratorField   = PanelItem.text("numeratorField", "Numerator Field", info.numeratorField)
        val denominatorField = PanelItem.text("denominatorField", "Denominator Field", info.denominatorField)
        val resultField      = PanelItem.text("resultField", "Result Field", info.resultField)

        Task(Panel(List(numeratorField, denominatorField, resultField)))

    def savePanel(cxt: BuildContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
        results.as[Info].bimap(
            err => err.message,
            info => step.copy(json = info.asJson)
        )
    }

    // Build --------------------------------------------------------------------------------------

    def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
        // A decoding failure becomes a BuildError; otherwise run is partially applied to form the
        // flow.
        step.json.as[Info].bimap(
            err => error(step, err),
            info => run(cxt)(info)
        )

    def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
        // If either input field name is blank, the stream is returned untouched.
        if info.numeratorField.nonEmpty && info.denominatorField.nonEmpty then
            from.flatMap(run(info))
        else from

    def run(info: Info)(doc: ETLRecord): Observable[ETLRecord] =
        // Both fields must be present as BsonInt32; otherwise getOrElse emits the original record
        // once.
        val optRet = for
            num    <- doc.get[BsonInt32](info.numeratorField).map(_.getValue)
            denom  <- doc.get[BsonInt32](info.denominatorField).map(_.getValue)
            result <- Option(merge(info, num, denom, doc))
        yield result

        optRet.getOrElse(Observable.now(doc))

    // Splits num into denom near-equal parts and emits one record per part.
    def merge(info: Info, num: Int, denom: Int, doc: ETLRecord): Observable[ETLRecord] =
        // A zero or negative denominator emits nothing, so the record is dropped.
        if denom <= 0 then Observable.empty
        else
            val start = State(num)
            // Each step divides what remains by the number of parts still to make: for 10 over 3,
            // 10/3=3 leaves 7, then 7/2=3 leaves 4, giving 4,3,3. For denom 1 the range is empty
            // and num is emitted alone.
            val all = denom.to(2, -1).foldLeft(start){ case (remaining, div) =>
                val amount = remaining.amount / div
                State(remaining.amount - amount, amount :: remaining.parts)
            }
            // The leftover amount is emitted first, followed by the parts in the order they were
            // computed.
            Observable.fromIterable(all.amount :: all.parts)
                .map{ amount =>
                    BsonETL.put(doc, info.resultField, BsonInt32(amount))
                }
