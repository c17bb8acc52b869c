/*
 * Reads and writes workflow documents in a MongoDB collection. Each load merges the stored
 * document over the default workflow JSON, repairs it with FixWorkflow and decodes it as a
 * Workflow. A missing document or a failed decode comes back as a Left message. A save first
 * reloads the workflow through the designer access filter, so only a workflow the user can load is
 * written. Choice and name lookups fetch only the id and name fields.
 */
package ambience
package workflow.designer.db

import framework.URFilter2
import module.UserDB._
import module.AmbienceDB._
import workflow._
import workflow.management.WorkflowManager.defaultJson
import _root_.workflow.model._

import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens.root
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections.include
import org.mongodb.scala.model.Updates._

import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable

import scala.concurrent.ExecutionContext

class WorkflowMongoDB(val mongoDB: MongoDB) extends WorkflowDB with LoggingHelper2:

  /**
   * Implicit context taken from the MongoDB system configuration, available to the futures and
   * tasks of this class.
   */
  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  lazy val workflowDB: RichMongoCollection = MongoHelper.workflowDB

  def loadForDesigner(user: User, id: WorkflowId): Task[Either[String, Workflow]] =
    // Adds the user's access filter, so the designer sees only workflows that filter admits,
    // beyond the usual checks below.
    URFilter2.getAccessFilter(user).flatMap(filter ⇒ load(user, id, Some(filter)))

  def load(user: User, id: WorkflowId): Task[Either[String, Workflow]] =
    load(user, id,  None)

  private def load(user: User, id: WorkflowId, filter: Option[Bson]): Task[Either[String, Workflow]] =
    log.info(s"Loading workflow id:$id")

    val withId = Filters.eq("_id", BsonString(id.value))
    val nameExists = Filters.exists("name")
    // enabled workflows, or the user's own ones even when disabled
    val available = Filters.or(Filters.eq("enabled", BsonTrue), Filters.eq("owner", BsonString(user.id)))
    // The optional access filter comes first, and all conditions must hold; with None only the id,
    // name and availability checks apply.
    val filters = Filters.and(filter.toList ++ List(withId, nameExists, available)*)

    workflowDB.findO(filters).firstOptionL.map(_.fold(Left(s"Workflow not found with id:$id")) { doc ⇒
      // Stored values override the defaults; a document that fails to parse becomes an empty
      // object, so the defaults alone are repaired and decoded.
      val json = defaultJson.deepMerge(parse(doc.toJson()).toOption.getOrElse(Json.obj()))
      val fixed = FixWorkflow.doFix(json)
      fixed.as[Workflow] match
        case Right(result) ⇒ Right(result)
        case Left(err) ⇒ Left(s"Invalid Workflow: $err")
    })

  def save(user: User, wf: Json): Task[Unit] =
    log.info(s"Saving workflow")
    val fixed = FixWorkflow.doFix(wf)

    // A missing id, or a failed load, is logged and the returned task fails.
    getId(fixed).fold(msg ⇒ { log.error(msg); Task.raiseError(new IllegalArgumentException(msg)) }, id ⇒
      loadForDesigner(user, WorkflowId(id)).flatMap { wfJson ⇒
        // The loaded workflow serves only as an access check; if the fixed JSON has no
        // stateMachines field nothing is written and the task succeeds.
        wfJson.fold(msg ⇒ { log.error(msg); Task.raiseError(new IllegalArgumentException(msg)) }, _ ⇒
          // only the state machines are written back, with a new modification time
          val optUpdates = Document(fixed.noSpaces)
            .get[BsonValue]("stateMachines")
            .map(v ⇒ set("stateMachines", v))
            .map(sm ⇒ combine(sm, set("lastModified", BsonDateTime(System.currentTimeMillis()))))

          optUpdates.fold(Task.unit)(updates ⇒ workflowDB.updateOneT(Filters.eq("_id", BsonString(id)), updates).map(_ ⇒ ()))
        )
      }
    )

  def getWorkflowChoices(user: User): Observable[(String, String)] =
    Observable.fromTask(URFilter2.getAccessFilter(user)).flatMap { access ⇒
      val filters = Filters.and(Filters.exists("name"), Filters.eq("enabled", BsonTrue), access)
      val options = FindOptions(Some(include("_id", "name")))

      for
        doc     ← workflowDB.findO(filters, options)
        // A document lacking a string _id or name yields no choice rather than failing the stream.
        choices ← doc.get[BsonString]("_id")
                    .flatMap { id ⇒ doc.get[BsonString]("name").map(name ⇒ (id.getValue, name.getValue)) }
                    .fold(Observable.empty[(String, String)])(choice ⇒ Observable(choice))
      yield choices
    }

  def getName(id: WorkflowId): Task[Option[String]] =
    val nameOnly = FindOptions.projections(include("name"))
    workflowDB.findO(Filters.eq("_id", BsonString(id.value)), nameOnly).firstOptionL.map(_
      .flatMap(_.get[BsonString]("name").map(_.getValue))
    )

  def getId(json: Json): Either[String, String] =
    // The id must be a string at the top-level _id field; a numeric or absent _id gives Left.
    root._id.string.getOption(json) match
      case Some(id) ⇒ Right(id)
      case None ⇒ Left(s"id not found in $json")
