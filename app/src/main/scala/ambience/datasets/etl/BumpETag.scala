/*
 * A panel-configured ETL step: the panel offers the user's datasets as choices, saving stores the
 * decoded choice as the step's JSON, and build decodes that JSON back into Info to make the flow,
 * which bumps the chosen dataset's etag per record under the category's privilege check.
 */
package ambience
package datasets
package etl

import ambience.api.Datasets
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Gives the dataset a new etag for every record that passes, so clients holding the old etag load
 * its records again. Records pass on unchanged.
 */
object BumpETag extends PanelBuilder with LoggingHelper2 {

  lazy val datasetsAPI: Datasets = Elixir.get[Datasets]

  val stepType = ETLStepType("datasets.BumpETag")

  final case class Info(dataset: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON doesn't decode as Info shows an empty dataset choice rather than failing
    // the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    datasetsAPI.getDatasets(cxt.user).flatMap { datasets =>
      val choices = datasets.map(name => SelectChoice(name.value, Json.fromString(name.value)))
      Task(Panel(List(PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), choices))))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Context, info: Info): BsonFlow =
    DatasetsCategory.privilegeCheckWrapper(cxt) {
      _.mapEval { (doc: Document) =>
        // The etag is bumped once per record, so 1000 records bump it 1000 times, each bump logged
        // against its record.
        datasetsAPI.bumpETag(cxt.user, Datasets.Name(info.dataset)).flatMap { etag =>
          cxt.logRecord(doc, LogMessage.Info(s"Dataset ${info.dataset} etag $etag"))
        }
      }
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes the BuildError and no flow is built.
    step.json.as[Info].bimap(error(step), run(cxt, _))
}
