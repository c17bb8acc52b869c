/*
 * Stores layout JSON documents in the "Layouts" MongoDB collection, keyed by the name field. get
 * applies the user's access filter, sorts by name, augments each document with role info and
 * returns one JSON array. save strips the augmented ownerName and access.roleNames fields before
 * handing off to the inherited save.
 */
package ambience
package layout

import scala.concurrent.ExecutionContext

import io.circe.*
import monix.eval.Task
import monix.execution.Scheduler

import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.and
import org.mongodb.scala.model.Sorts

import framework.*, DocumentManager2.exists
import module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor.*
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}

class LayoutManager(mongoDB: MongoDB) extends UUIDDocumentManager2 with LoggingHelper2:

  /**
   * The global Monix scheduler doubles as the implicit ExecutionContext.
   */
  implicit val exeCxt: ExecutionContext = Scheduler.global

  lazy val cltn: RichMongoCollection =
    RichMongoCollection(mongoDB.database.getCollection("Layouts"))

  lazy val uniqueKey = "name"

  lazy val extension = ".layout.json"

  // Strips the fields added by augmentation before a layout is saved
  val UnAugmenter: Json => Json =
    val list = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")),
    )
    json => run(list, json)

  // init() is started at construction and its Future is discarded, so construction does not wait
  // for it.
  init().runToFuture(Scheduler.global)

  override def get(user: User): Task[Json] =
    for
      // Only documents that pass this access filter and have a name field are read.
      filter <- URFilter2.accessFilterT(user)
      info   <- UserRoleInfo2.load
      reply <-
        cltn
          .findO(and(filter, exists(uniqueKey)), FindOptions.sorts(Sorts.ascending(uniqueKey)))
          .toListL
    yield
      def augment(doc: Document): Document = URAugment2(info, doc)
      // Each document is serialized alone, joined into an array string and reparsed; a parse
      // failure is logged and yields an empty array instead of failing the Task.
      parser.parse(reply.map(augment(_).toJson()).mkString("[", ",\n", "]")) match
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json

  /**
   * Augmented fields are removed so they are never persisted.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, UnAugmenter(json))
end LayoutManager
