/*
 * Adds numbered trial records to an ETL record stream as a configurable step. The panel methods
 * read and write the trial count in the step's JSON, falling back to one trial when it fails to
 * decode. build decodes the same JSON and curries it into run, which becomes the flow.
 */
package ambience.etl.data

import cats.implicits._
import ambience.etl.Builder.{Context => BuilderContext}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder.{Context => PanelContext}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

final case class SeedTrials(numTrials: Int = 1)

object SeedTrials extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("data.SeedTrials")

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    val seed = step.json.as[SeedTrials].toOption.getOrElse(SeedTrials(1))
    val numTrials = PanelItem.integer("numTrials", "Number of Trials", seed.numTrials)
    Task(Panel(List(numTrials)))
  }

  override def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[SeedTrials].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: BuilderContext, step: ETLStep): Either[BuildError, BsonFlow] = {

    step.json.as[SeedTrials]
      .bimap({ err => error(step, err)}, { params => run(params) _ })
  }

  // Emits the seeded trial records alone when upstream is empty or ends with an empty record,
  // otherwise appends them after the upstream records.
  def run(params: SeedTrials)(upstream: Observable[ETLRecord]): Observable[ETLRecord] = {

    val seededTrials: Observable[ETLRecord] = {
      // For numTrials 3 this yields trial-1, trial-2 and trial-3; zero or a negative count yields
      // nothing.
      val trials =
        for (n <- 1 to params.numTrials)
          yield s"trial-${n}"
      Observable.fromIterable(trials).map(title => ETLRecord("Trial" -> title))
    }

    // lastOptionL subscribes to upstream to find its last record, and appendAll subscribes again,
    // so a non-empty upstream is consumed twice.
    val resultT: Task[Observable[ETLRecord]] = upstream.lastOptionL.map {
      case None => seededTrials
      case Some(last) => if (last.isEmpty) seededTrials else upstream.appendAll(seededTrials)
    }

    // Waits for the choice, then emits the chosen stream's records.
    Observable.fromTask(resultT).flatten
  }

}
