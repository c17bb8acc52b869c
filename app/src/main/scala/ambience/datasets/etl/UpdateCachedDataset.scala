/*
 * Overwrites a cached dataset with every record that reaches this ETL step. buildPanel lists the
 * cached datasets the user may access as select choices, and savePanel stores the chosen name in
 * the step's JSON as Info. build decodes that Info and hands it to run, which reads the whole
 * input stream, infers a schema with buildSchema and writes both through BuildCache.updateCache,
 * then emits one count record.
 */
package ambience.datasets.etl

import ambience.api.Datasets, Datasets.Name
import ambience.datasets.{BuildCache, DatasetsModule}
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.module.AmbienceDB
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.coredata
import coredata.Data.Schema
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.model.Filters, Filters._
import org.mongodb.scala.model.Projections._

import ambience.datasets.{DatasetAccessFilter, DatasetFieldAnalysis, DSType}
import com.alvator.mongodb.FindOptions
import org.mongodb.scala.bson.collection.immutable.Document

object UpdateCachedDataset extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("datasets.UpdateCachedDataset")

  lazy val datasetsAPI = Elixir.get[Datasets]
  lazy val module = Elixir.get[DatasetsModule]

  final case class Info(dataset: String = "")
  
  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel still opens, with an empty selection.
    val info = step.json.as[Info].toOption getOrElse Info()
    getCachedDatasets(cxt.user) flatMap { list =>
      val datasetsChoices = list.map(name => SelectChoice(name.value, Json.fromString(name.value)))
      val datasets = PanelItem.select("dataset", "Dataset", Json.fromString(info.dataset), datasetsChoices)
      Task(Panel(List(datasets)))
    }
  }

  def getCachedDatasets(user: User): Task[List[Datasets.Name]] = {
    val cltn = module.datasetManager.cltn
    // The user's access filter is combined with requirements that the document has a name, is
    // enabled and is of the cached type.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
    List(exists("name"), AmbienceDB.IsEnabled, Filters.eq("datasetType", BsonString(DSType.Cached)))
    val projections = FindOptions.projections(include("name"))
    val cachedDatasets = cltn.findO(and(filters :_*), projections) flatMap { doc =>
      // A document whose name is missing or not a string adds nothing to the list.
      Observable.fromIterable(doc.get[BsonString]("name") map (value => Name(value.getValue)))
    }
    cachedDatasets.toListL
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with the circe message, and the step is left unchanged.
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }
  
  // Collects every incoming record and stores them as the new contents of the cached dataset
  def run(cxt: Builder.Context, info: Info): BsonFlow =
    DatasetsCategory.privilegeCheckWrapper(cxt) {from =>
      // The whole stream is held in memory because the schema must be inferred from all records
      // before the write.
      val ret = from.toListL flatMap { records =>
        // Each schema field is written as JSON text, then parsed into a BsonDocument.
        val schema = BsonArray.fromIterable(buildSchema(records).fields map (f => Document(f.asJson.noSpaces).toBsonDocument))
        BuildCache.updateCache(module, cxt.user, Name(info.dataset), schema, records) flatMap {
          // LogMessage.None means success, so 250 records log count 250 and "Updated with 250
          // records"; any other message logs count 0.
          case LogMessage.None =>
            cxt.logRecord(count(records.size), LogMessage.Info("Updated with "+records.size+" records"))
          case msg =>
            cxt.logRecord(count(0), msg)
        }
      }
      Observable.fromTask(ret)
    }

  def count(n: Int): ETLRecord = ETLRecord("count" -> BsonInt32(n))

  def buildSchema(value: List[ETLRecord]): Schema = {
    val analysis = new DatasetFieldAnalysis(module.ChoicesLimit)
    // Every record feeds one analysis, so the schema covers fields from all records.
    value foreach (doc => analysis add doc.toBsonDocument)
    analysis.results()
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError for this step instead of a flow.
    step.json.as[Info]
    .bimap(err => error(step, err), run(cxt, _))
}
