/*
 * Defines an ETL step that, for a configured dataset, empties the choices of every schema field
 * outside a kept list. The step's settings are an Info value: a dataset name and field names.
 * buildPanel and savePanel move Info between the step's JSON and an edit panel. build decodes that
 * JSON and hands the Info to run, which calls retainChoices for each document.
 */
package ambience.datasets.etl

import ambience.api.Datasets
import ambience.datasets.DatasetsModule
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.Data.Choices
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task

object RetainSchemaChoices extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("datasets.RetainSchemaChoices")

  lazy val datasetsAPI: Datasets         = Elixir.get[Datasets]
  lazy val module: DatasetsModule        = Elixir.get[DatasetsModule]

  final case class Info(dataset: String = "", fields: List[String] = Nil)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to an empty Info, so the panel still renders with
    // blank values.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    datasetsAPI.getDatasets(cxt.user).flatMap { list =>
      val datasetsChoices = list.map { name =>
        Panel.SelectChoice(name.value, Json.fromString(name.value))
      }
      val datasets = PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), datasetsChoices)
      val field = PanelItem.textList("fields", "Fields", info.fields)
      Task(Panel(List(datasets, field)))
    }
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes Left with the circe message; otherwise the decoded Info replaces
    // the step's JSON.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context, info: Info): BsonFlow =
    // The schema update runs once per document, and each document passes on unchanged after it.
    DatasetsCategory.privilegeCheckWrapper(cxt)(
      _.mapEval(doc => retainChoices(cxt, info).as(doc))
    )

  // Clears the choices of every schema field not listed in info.fields
  def retainChoices(cxt: Builder.Context, info: Info): Task[Unit] = {
    module.fetchDataset(cxt.user, info.dataset, None).flatMap {
      case Right(ds) =>
        val newFields = ds.schema.fields.map { field =>
          // Names match exactly. With fields List("a") on a schema a, b, c, field a is kept while
          // b and c get empty choices; an empty list empties every field.
          if (!info.fields.contains(field.name)) {
            val properties = field.properties.copy(choices = Some(Choices(Nil)))
            field.copy(properties = properties)
          } else field
        }

        val newSchema = ds.schema.copy(fields = newFields)

        module.datasetManager.updateSchema(ds.id, newSchema).flatMap {
          case Right(_)  => Task.unit
          // Update failures are only logged, so the flow continues.
          case Left(err) => cxt.logT(err)
        }
      case Left(err) => cxt.logT(LogMessage.Error(err.toString))
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding error becomes a BuildError through error(step, _).
    step.json.as[Info].bimap(error(step, _), info => run(cxt, info))

}
