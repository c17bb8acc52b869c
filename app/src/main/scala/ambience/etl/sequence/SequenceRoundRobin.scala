/*
 * An ETL step that stamps each record with a cycling integer sequence. build decodes Info from the
 * step's JSON and returns run as the flow. buildPanel shows the current settings, falling back to
 * defaults when decoding fails. savePanel decodes submitted values back into the step's JSON.
 */
package ambience.etl.sequence

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object SequenceRoundRobin extends PanelBuilder with LoggingHelper2 {

  final case class Info(field: String = "seq", start: Int = 1, count: Int = 10)

  val stepType: ETLStepType = ETLStepType("sequence.RoundRobin")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes Left through error; success supplies run(info) as the flow.
    step.json.as[Info].bimap(error(step, _), info => run(info))

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName = PanelItem.text("field", "Sequence Field", info.field)
    val startField = PanelItem.integer("start", "Start", info.start)
    val countField = PanelItem.integer("count", "Count", info.count)
    Task(Panel(List(fieldName, startField, countField)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure returns the decoder's message; otherwise the step keeps everything but
    // its JSON, which is replaced by the re-encoded settings.
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Writes start, start+1, ..., start+count-1 into the field, then wraps around
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val field = info.field.trim
    if(field.nonEmpty) {
      // The counter starts at -1 so the first increment gives offset 0; with start 1 and count 3
      // the records get 1, 2, 3, 1, 2.
      var count = -1
      from.map { doc =>
        count += 1
        // A zero or negative count resets the offset on every record, so each record gets start.
        if(count >= info.count) count = 0
        BsonETL.put(doc, field, BsonInt32(info.start+count))
      }
    }
    else
      // A blank or whitespace-only field name passes records through untouched.
      from
  }
}
