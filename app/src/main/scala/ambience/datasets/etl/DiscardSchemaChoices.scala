/*
 * An ETL step that clears the choice lists of chosen fields in one dataset's schema each time a
 * document passes through, then emits the document unchanged. Its settings, a dataset name and
 * field names, live as JSON in the step. buildPanel shows them as a form whose dataset options
 * come from the user's datasets, savePanel stores the form results back, and build decodes them to
 * make the flow via run.
 */
package ambience.datasets.etl

import ambience.api.Datasets
import ambience.datasets.DatasetsModule
import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.*
import cats.implicits.*
import com.alvator.arch.*
import com.alvator.coredata.Data.Choices
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

object DiscardSchemaChoices extends PanelBuilder with LoggingHelper2:

  final case class Info(dataset: String = "", fields: List[String] = Nil)

  val stepType = ETLStepType("datasets.DiscardSchemaChoices")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Step JSON that fails to decode falls back to an empty Info, so the form opens blank instead
    // of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    datasetsAPI.getDatasets(cxt.user).flatMap { list =>
      val datasets = {
        val choices = list.map(n => Panel.SelectChoice(n.value, Json.fromString(n.value)))
        PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), choices)
      }
      val field = PanelItem.textList("fields", "Fields", info.fields)
      Task(Panel(List(datasets, field)))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context, info: Info): BsonFlow =
    // The schema update runs again for every document, and each document is passed on only after
    // its update finishes.
    DatasetsCategory.privilegeCheckWrapper(cxt)(_.mapEval { doc => discardChoices(cxt, info).as(doc) })

  // Clears the choices of the listed fields in the dataset's schema
  def discardChoices(cxt: Builder.Context, info: Info): Task[Unit] =
    module
      .fetchDataset(cxt.user, info.dataset, None)
      .flatMap {
        case Right(ds) =>
          val newSchema = {
            val newFields = ds.schema.fields.map { field =>
              // Schema fields whose names are not listed are kept as they are, and listed names
              // missing from the schema are ignored.
              if info.fields.contains(field.name) then
                val properties = field.properties.copy(Some(Choices(Nil)))
                field.copy(properties = properties)
              else field
            }
            ds.schema.copy(fields = newFields)
          }
          module.datasetManager.updateSchema(ds.id, newSchema).flatMap {
            case Right(_)  => Task.unit
            // Update failures are logged, not raised, so the flow keeps going.
            case Left(err) => cxt.logT(err)
          }
        case Left(err) =>
          cxt.logT(LogMessage.Error(err.toString))
      }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Invalid step JSON becomes a BuildError through error(step) instead of a flow.
    step.json.as[Info].bimap(error(step), info => run(cxt, info))

  lazy val datasetsAPI = Elixir.get[Datasets]

  lazy val module = Elixir.get[DatasetsModule]
