/*
 * Merges records that differ only in one numeric field into one record per group. Subclasses
 * supply the accumulator: initResult seeds it for each group, updateResult folds in each number,
 * and buildRecordResult turns it into the output record. The field name is the step's JSON
 * settings, edited through buildPanel and savePanel, decoded by build and handed to run.
 */
package ambience.etl.number

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.number.MergeOperation.Info
import ambience.etl.number.FieldValue.{Null, Number, getBsonFieldValue}
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import ambience.panel.Panel
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.reactive.Observable
import monix.reactive.observables.GroupedObservable
import monix.eval.Task

import cats.syntax.either._

object MergeOperation {
    trait MergeResult {
        def key: ETLRecord
    }

    case class Info(field: String = "")
}

abstract class MergeOperation[R <: MergeOperation.MergeResult] extends PanelBuilder with LoggingHelper2 {
    
    def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): R

    def updateResult(n: Number, result: R): R

    def buildRecordResult(info: Info, result: R): ETLRecord
    
    override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
        // Unreadable settings fall back to an empty field, so the panel still opens.
        val info = step.json.as[Info].toOption.getOrElse(Info())
        val field = PanelItem.text("field", "Field", info.field)
        Task(Panel(List(field)))
    }


    def savePanel(cxt: PanelBuilder.Context,
                    step: ETLStep,
                    results: Json): Task[Either[String, ETLStep]] = Task {

        // A decode failure becomes Left with the circe message; on success the step's JSON is
        // replaced by the re-encoded Info.
        results.as[Info]
            .left.map(_.message)
            .map(info => step.copy(json = info.asJson))
    }

    
    def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {        
        try {
            // Records are grouped by all of their fields except the one being merged
            val results = from.groupBy {
                // For field x, {a:1,x:5} and {a:1,x:7} share the key {a:1} and merge into one
                // output record.
                rec => rec.filterNot { case (k, v) => k == info.field }
            }
            .concatMap { group =>
                group.foldLeft(initResult(group)) {
                    // A record without the field, or with a Null value, leaves the accumulator
                    // unchanged, so a group can end with no updates.
                    case (result, rec) if !rec.contains(info.field) => result
                    case (result, rec) =>
                        getBsonFieldValue(rec, info.field) match {
                            // Fails the whole stream; the error is logged below before being
                            // raised again.
                            case FieldValue.Illegal => throw new RuntimeException(s"Field:${info.field} is not numerical")
                            case Null => result
                            case (n: Number) => updateResult(n, result)
                        }
                    }
                .map(buildRecordResult(info, _))
                .onErrorHandleWith { ex =>
                    Observable.fromTask(cxt.logT(LogMessage.ErrorEx(ex.toString, ex))).flatMap(_ => Observable.raiseError(ex))
                }
            }
    
            results
        } catch {
            // Catches only exceptions thrown while the pipeline is assembled; errors raised during
            // evaluation go through onErrorHandleWith.
            case ex: Exception =>
                Observable.fromTask(cxt.logT(LogMessage.ErrorEx(ex.toString, ex))).flatMap(_ => Observable.raiseError(ex))
        }
    }

    def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
        step.json.as[Info]
            .left.map(err => error(step, err))
            .map { info =>
                (from: Observable[ETLRecord]) => run(cxt)(info)(from)
            }
    }
    
    def testDouble(value: Double): Double = {
        // Subclasses call this so an infinite double result raises ArithmeticException instead of
        // being carried on.
        if (value.isInfinity) throw new ArithmeticException("float overflow")
        value
    }
}
