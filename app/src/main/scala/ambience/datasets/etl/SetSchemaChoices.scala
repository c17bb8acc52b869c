/*
 * For each BSON document that flows through, this ETL step reads an array at a configured path and
 * writes its elements as the choice list of one named field in a dataset's schema. The panel lets
 * the user pick the dataset from those the user can see, and enter the field name and the array
 * path; savePanel decodes the results into Info and stores them on the step. build decodes that
 * JSON and passes Info to run, which wraps the flow in the datasets privilege check. For each
 * document, setChoices fetches the dataset, buildNewSchema rewrites the schema, and updateSchema
 * saves it. Failures are only logged, and the document passes on unchanged.
 */
package ambience
package datasets
package etl

import ambience.api.Datasets
import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BsonToJson, BuildError, ETLStep, ETLStepType}
import cats.implicits._
import com.alvator.coredata.Data.Schema
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata.Data
import io.circe.syntax._

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel.SelectChoice
import ambience.panel.Panel

import scala.jdk.CollectionConverters._

object SetSchemaChoices extends PanelBuilder with LoggingHelper2 {

  lazy val datasetsAPI: Datasets = Elixir.get[Datasets]

  lazy val module: DatasetsModule = Elixir.get[DatasetsModule]

  val stepType = ETLStepType("datasets.SetSchemaChoices")

  /**
    *
    * @param dataset      Dataset on which to operate
    * @param field        Field that needs to be updated with new schema choices
    * @param choicesArray Array containing new choices
    */
  final case class Info(
      dataset: String = "",
      field: String = "",
      choicesArray: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to empty-string defaults, so a new step shows a
    // blank panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    datasetsAPI.getDatasets(cxt.user).flatMap { datasets =>
      val datasetsChoices = datasets.map(name => SelectChoice(name.value, Json.fromString(name.value)))
      val datasetsItem    = PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), datasetsChoices)
      val fieldItem       = PanelItem.text("field", "Field", info.field)
      val choicesField    = PanelItem.text("choicesArray", "Choices Field", info.choicesArray)
      Task(Panel(List(datasetsItem, fieldItem, choicesField)))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes its message as Left; on success only the step's json is replaced.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Context, info: Info): BsonFlow =
    DatasetsCategory.privilegeCheckWrapper(cxt) {
      _.mapEval { (doc: Document) =>
        // A non-array value or a missing path only logs at debug level; the document is still
        // emitted below.
        val task = BsonETL.get(doc, info.choicesArray) match {
          case Some(array: BsonArray) => setChoices(cxt, info, array).map(_ => ())
          case Some(oth: BsonValue)   =>
            cxt.logT(LogMessage.Debug(s"Expected ${info.choicesArray} to be an array, got $oth"))
          case None                   =>
            cxt.logT(LogMessage.Debug(s"No ${info.choicesArray} field found"))
        }
        task.map(_ => doc)
      }
    }

  def setChoices(cxt: Context, info: Info, array: BsonArray): Task[Unit] = {
    // flatMap drops elements that BsonToJson cannot convert, so the logged count can be smaller
    // than the array size, for example 3 from an array of 4.
    val newChoices = array.getValues.asScala.toList.flatMap(BsonToJson.toJson)
    for {
      _ <- cxt.logT(
        LogMessage
          .Debug(s"Updating ${info.field} with ${newChoices.length} schema choices from array of size ${array.size()}")
      )
      // This runs once per document, so each document carrying an array overwrites the choices
      // again, and the last one wins.
      _ <- module.fetchDataset(cxt.user, info.dataset, None).flatMap {
        case Right(ds: Dataset) => updateSchema(cxt, ds.id, buildNewSchema(ds.schema, info.field, newChoices))
        case Left(err)          => cxt.logT(LogMessage.Error(err.toString)) // TODO: raise error
      }
    } yield ()
  }

  def buildNewSchema(in: Schema, updateField: String, newChoices: List[Json]): Schema = {
    val newFields = in.fields.map { field =>
      // Matching uses the exact name: with no match the fields stay unchanged, and every field
      // with that name gets the choices.
      if (field.name == updateField) {
        // Any existing choices are replaced, not merged.
        val newProperties = field.properties.copy(choices = Some(Data.Choices(newChoices)))
        field.copy(properties = newProperties)
      } else field
    }
    in.copy(fields = newFields)
  }

  def updateSchema(cxt: Context, dsId: String, newSchema: Schema): Task[Unit] =
    module.datasetManager.updateSchema(dsId, newSchema).flatMap {
      case Right(_)  => Task.unit
      // An update error is logged and the Task still succeeds.
      case Left(err) => cxt.logT(err) // TODO: raise error
    }

  /**
    * Shorthand for Log Info
    */
  def logInfo(cxt: Context, msg: String): Task[Unit] = cxt.logT(LogMessage.Info(msg))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure is turned into a BuildError by error.
    step.json.as[Info].bimap(error(step, _), run(cxt, _))

}
