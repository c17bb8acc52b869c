/*
 * Builds an ETL step that summarises a record stream with the aggregations chosen in the step's
 * JSON config, plus the panel that edits that config. The config decodes as AggregateTypes: build
 * turns it into a flow by way of run, buildPanel shows its flags as checkboxes, and savePanel
 * writes the submitted flags back into the step's JSON.
 */
package ambience
package etl
package data

import cats.implicits._
import etl.Builder.Context
import etl.data.summaryOps._
import etl.serverui.{PanelBuilder,PanelItem}
import _root_.io.circe._
import _root_.io.circe.syntax._
import _root_.io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

object GenerateSummaryReport extends PanelBuilder {
  override def stepType: ETLStepType = ETLStepType("data.GenerateSummaryReport")

  def build(cxt: Context, step: ETLStep): Either[BuildError,BsonFlow] = {
    import SummaryOperations._
    // A decode failure becomes a BuildError tied to the step, while a decoded config partially
    // applies run to give the flow.
    step.json.as[AggregateTypes].bimap(error(step, _), run)
  }

  import SummaryOperations.AggregateTypes
  // Each selected operation aggregates the input; the results are zipped together and merged into one record.
  def run(info: AggregateTypes)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val ops = SummaryOperations.fromAggregateTypes(info)
    ops
      .operations
      .map(_.aggregate(from))
      .foldLeft(FieldOperation.aggregate(from)) { (accum, obs) =>
        accum.zipMap(obs) { (recL, recR) => recL.merge(recR) }
      }
      .map(_.toETLRecord())
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    import SummaryOperations._
    Task {
      // A decode failure yields its message as Left; otherwise the step's JSON is replaced by the
      // re-encoded config.
      results.as[AggregateTypes].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[panel.Panel] = {
    import SummaryOperations._
    import PanelItem._

    // JSON that does not decode falls back to a default AggregateTypes, so the panel still
    // renders.
    val info = step.json.as[AggregateTypes].toOption.getOrElse(AggregateTypes())

    // Each checkbox key is the name of the AggregateTypes field whose value it shows.
    val sumOption = checkbox("toSum", "Sum", info.toSum)
    val countOption = checkbox("toCount", "Count", info.toCount)
    val missingOption = checkbox("toCountMissing", "Missing", info.toCountMissing)
    val maxOption = checkbox("toMax", "Max", info.toMax)
    val minOption = checkbox("toMin", "Min", info.toMin)
    val meanOption = checkbox("toMean", "Mean", info.toMean)

    Task(panel.Panel(List(sumOption, countOption, missingOption, maxOption, minOption, meanOption)))
  }
}
