/*
 * Stores workflow instances as JSON documents in a MongoDB collection chosen for each workflow
 * from its database and collection names. Every operation finds that collection through
 * getCollection, and circe Json is turned into and back from BSON Documents as JSON text. create
 * and update stamp a lastModified time on the stored document but return the caller's Json without
 * it. An unknown or missing id comes back as a Left message.
 */
package ambience.workflow.engine.db

import java.util.UUID.randomUUID

import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import ambience.workflow.MongoHelper
import brarotra.NodeId
import workflow.model.StateMachineId
import workflow.model.WorkflowInstanceId
import workflow.model.Workflow

class WorkflowInstanceMongoDB extends WorkflowInstanceDB with LoggingHelper2 {

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  //todo: handle exceptions

  override def loadById(wf: Workflow, id: WorkflowInstanceId): Task[Either[String, Json]] =
    // Looks up at most one document by its string _id, and an empty result becomes a Left naming
    // the id.
    getCollection(wf)
      .findO(Filters.eq("_id", BsonString(id.value)))
      .firstOptionL
      .map(_.map(toJson).toRight(s"Id not found: $id"))

  override def loadAll(wf: Workflow, filters: Option[Bson]): Observable[Document] =
    filters match {
      case Some(fs) => getCollection(wf).findO(fs)
      case None => getCollection(wf).findO()
    }

  override def update(wf: Workflow, json: Json): Task[Either[String, Json]] =
    getId(json) match {
      case Right(id) =>
        log.info(s"Updating instance id:$id")
        val now = BsonDateTime(System.currentTimeMillis())
        // The whole stored document is replaced, not patched, so any field absent from json is
        // dropped; lastModified is reset to the current time.
        val doc = Document(json.noSpaces).updated("lastModified", now)
        getCollection(wf)
          .replaceOneT(Filters.eq("_id", BsonString(id)), doc)
          .map { res =>
            // A replace that changed nothing, including one whose _id matched no document, is
            // reported as a Left.
            if (res.getModifiedCount == 0)
              Left(s"Problem updating instance id:$id")
            else Right(json)
          }
      case Left(msg) => Task.now(Left(msg))
    }

  override def create(wf: Workflow, startNodes: List[(StateMachineId, NodeId)]): Task[Either[String, Json]] = {
    // The random UUID becomes the _id, and each start pair becomes one states entry, e.g. ("m1",
    // 3) gives {"stateMachineId":"m1","nodeId":3}.
    val id = randomUUID.toString
    val states = startNodes.map { case (mcId, nodeId) =>
      Json.obj(
        "stateMachineId" -> Json.fromString(mcId.value),
        "nodeId" -> Json.fromInt(nodeId.value))
    }
    val json = Json.obj(
      "_id" -> Json.fromString(id),
      "workflowId" -> Json.fromString(wf._id.value),
      "states" -> Json.fromValues(states))

    val now = BsonDateTime(System.currentTimeMillis())
    val doc = Document(json.noSpaces).updated("lastModified", now)
    getCollection(wf).insertOneT(doc).map(_ => Right(json))
  }

  override def clean(wf: Workflow): Task[Long] =
    // Deletes only documents whose elxPublic field equals an empty document and returns how many
    // were removed.
    getCollection(wf)
      .deleteManyT(Filters.eq("elxPublic", BsonDocument()))
      .map(reply => reply.getDeletedCount)

  def getCollection(wf: Workflow): RichMongoCollection =
    MongoHelper.getCollection(wf.database.value, wf.collection.value)

  def toJson(doc: Document): Json =
    // If the document's JSON text can't be parsed, an empty object is returned instead of an
    // error.
    parse(doc.toJson).getOrElse(Json.obj())

  def getId(json: Json): Either[String, String] =
    // Only a string _id counts, so a numeric or absent one gives a Left.
    root._id.string.getOption(json) match {
      case Some(id) => Right(id)
      case None => Left(s"id not found in ${json}")
    }

}
