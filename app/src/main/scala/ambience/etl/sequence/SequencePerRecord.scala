/*
 * Stamps each record of a stream with a running integer counter, written into a configured field.
 * The counter is set by field name, start and step. build decodes the step's JSON into Info and
 * turns run into a flow. buildPanel and savePanel let a settings panel show those values and write
 * the edited ones back into the step's JSON.
 */
package ambience.etl.sequence

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.syntax.either.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object SequencePerRecord extends PanelBuilder with LoggingHelper2:

  final case class Info(field: String = "seq", start: Int = 1, step: Int = 1)

  val stepType = ETLStepType("sequence.PerRecord")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError tied to this step, so no flow is built.
    step.json.as[Info]
      .bimap(
        err => error(step, err),
        info => run(info) _)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Undecodable JSON falls back to the defaults, so the panel still renders.
    val info = step.json.as[Info] getOrElse Info()

    val fieldName = PanelItem.text("field", "Sequence Field", info.field)
    val startField = PanelItem.integer("start", "Start", info.start)
    val stepField = PanelItem.integer("step", "Step", info.step)

    Task(Panel(List(fieldName, startField, stepField)))

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))

  def run(info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A blank or whitespace-only field name passes records through unchanged.
    info.field.trim match
      case field if field.nonEmpty =>
        // pre-decremented so the first record receives info.start
        var count = info.start - info.step
        from.map: doc =>
          // With start 10 and step 5, count begins at 5, so records get 10, 15, 20.
          count += info.step
          BsonETL.put(doc, field, BsonInt32(count))

      case _ => from
