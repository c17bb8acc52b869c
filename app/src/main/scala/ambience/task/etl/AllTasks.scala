/*
 * Provides an ETL step that lets a user edit a MongoDB aggregation pipeline in a panel and runs it
 * against the "Task-Contents" collection. buildPanel and savePanel round-trip the pipeline through
 * the step's json, where it is stored as compact JSON text. build decodes that text and returns a
 * curried run as the flow over the input stream. For each input record the pipeline is run again,
 * and each result gets a "containerName" taken from an _id-to-name map read from "Task-Lists".
 */
package ambience.task.etl

import ambience.etl.Builder.{Context => BuildContext}
import ambience.etl.serverui.PanelBuilder.{Context => PanelContext}
import ambience.etl.serverui.PanelItem.jsonEditor
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, EmptyJsonArray}
import ambience.panel.Panel
import ambience.task.Status
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import cats.implicits._
import io.circe.parser.parse

object AllTasks extends PanelBuilder with LoggingHelper2 {

  final case class Info(aggregation: String = "[]")
  final case class Intermediate(aggregation : Json)
  final case class TaskDef(taskId: String, currentStatus : Status, containerId : String, assignedTo : String )

  val InfoJson: Json = Info().asJson

  /**
   * Lazy, so the config key is read only when first needed.
   */
  lazy val AllowDiskUse: Boolean =
    Elixir.get[Config].getBoolean("ambience.etl.mongodb.allow-disk-use")

  val stepType: ETLStepType = ETLStepType("task.AllTasks")

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // Fields in step.json override the defaults, so a step with no aggregation falls back to the
    // text "[]".
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    // Stored text that does not parse is shown as an empty array, so the panel still builds.
    val aggregationField = jsonEditor("aggregation", "Aggregation Pipeline",parse(info.aggregation).toOption.getOrElse(EmptyJsonArray), 18)

    Task(Panel(aggregationField :: Nil))
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    val json: Json = InfoJson.deepMerge(results)
    val either = json.as[Intermediate]

    either.bimap(
      _.message,
      intermediate => {
        val info: Info = fix(intermediate)
        step.copy(json = info.asJson)
      }
    )
  }

  def build(cxt: BuildContext, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info) _
    )
  }

  def run(cxt: BuildContext)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The privilege check comes before parsing. Without the privilege no query runs, and the input
    // goes to cxt.logStart with an error.
    if(!cxt.user.privileges.contains("mod-task-lists-etl"))
      cxt.logStart(from, LogMessage.Error("User does not have 'mod-task-lists-etl'"))
    else
      parse(info.aggregation) match {
        case Left(msg) =>
          cxt.logStart(from, LogMessage.Error("Invalid json: " + msg))
        case Right(json) =>
          // A non-array value is treated as a one-stage pipeline, e.g. {"$match":{}} becomes a
          // list of that one object.
          val aggregationSteps: List[Json] = asList(json)
          // The content of each input record is unused. It only triggers a full run of the
          // pipeline.
          from.flatMap { doc =>
            run(cxt, aggregationSteps)(doc)
          }
      }
  }

  def run(cxt: BuildContext, steps: List[Json])(doc: ETLRecord): Observable[ETLRecord] =
    for {
      // The task-list names are fetched again for every input record.
      taskListMap <- Observable.fromTask(getTaskListNames())
      cltn   <- Observable.now(Elixir.get[MongoDB].database.getCollection[ETLRecord]("Task-Contents"))
      // Each stage is rendered to text and parsed into a BsonDocument for the driver.
      record <- Observable.fromReactivePublisher(cltn.aggregate(steps.map(json => BsonDocument(json.noSpaces))).allowDiskUse(AllowDiskUse))
      result <- Observable.now(augment(taskListMap, record))
    } yield result

  /**
   * Example: containerId "a1" with the map entry a1 -> "Inbox" adds containerName "Inbox". A
   * missing, non-string or unknown containerId returns the record unchanged.
   */
  def augment(taskListMap: Map[String, String], document: ETLRecord): ETLRecord = {
    (for {
      bsonString    <- document.get[BsonString]("containerId")
      containerId   =  bsonString.getValue
      containerName <- taskListMap.get(containerId)
    } yield containerName) match {
      case Some(containerName) => document.updated("containerName" -> BsonString(containerName))
      case None => document
    }
  }

  def getTaskListNames(): Task[Map[String, String]] = {
    val taskLists = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Task-Lists"))

    for {
      docs <- taskLists.findO().toListL
    } yield docs.flatMap(toKeyValue).toMap
  }

  /**
   * Documents whose _id or name is not a BSON string yield None and are dropped. With duplicate
   * ids, toMap keeps the last one.
   */
  def toKeyValue(doc : ETLRecord) : Option[(String, String)] = {
    for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield id -> name
  }

  def asList(json: Json): List[Json] = json.asArray match {
    case Some(ja) => ja.toList
    case None => List(json)
  }

  // Stores the edited pipeline as compact JSON text
  private def fix(in : Intermediate) : Info = {
    Info(in.aggregation.noSpaces)
  }

}
