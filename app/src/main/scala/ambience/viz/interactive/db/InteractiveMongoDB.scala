/*
 * Stores visualisations in the Mongo collection "Visualisations", where only documents with a name
 * field count as visualisations. save looks up the id and, if found, replaces the settings and
 * stamps lastModified. list returns each visualisation's _id and name plus a string id field.
 */
package ambience.viz.interactive.db

import ambience.framework.{DocumentManager2, UUIDDocumentManager2}
import ambience.module.UserDB.User
import ambience.viz.Model.Settings
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens._
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.parser.decode
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections}
import org.mongodb.scala.model.Updates._

class InteractiveMongoDB(val mongoDB: MongoDB) extends InteractiveDB with LoggingHelper2 {
  implicit val exeCxt: monix.execution.Scheduler = mongoDB.sysConfig.exeCxt

  lazy val vizCol = new RichMongoCollection(mongoDB.database.getCollection("Visualisations"))

  def save(user: User, id: String, settings: Settings): Task[Either[String, Unit]] = {
    // The same filter serves the lookup and the update, so the update can only touch a document
    // that has this id and also has a name.
    val filters = Filters.and(UUIDDocumentManager2.withId(id), DocumentManager2.exists("name"))
    vizCol.findO(filters).toListL.flatMap { reply =>
      // Looking the document up first gives a clear error for an unknown id rather than an update
      // that silently matches nothing.
      if (reply.isEmpty) Task.now(Left(s"Visualisation not found with id:$id"))
      else {
        val updates = combine(
          set("settings", Document(settings.asJson.noSpaces)),
          currentDate("lastModified")
        )
        vizCol
          .updateOneT(filters, updates)
          .map(_ => Right(()))
          .onErrorRecover({
            case e: Throwable => Left("Update failed: " + e.getMessage)
          })
      }
    }
  }

  def list(user: User): Task[Seq[Json]] = {
    vizCol
      .findO(Filters.exists("name"), FindOptions.projections(Projections.include("_id", "name")))
      .toListL
      .map { reply =>
        reply.flatMap { d =>
          // A document whose JSON fails to parse is logged and left out of the list, so it does
          // not fail the whole call.
          decode[Json](d.toJson()) match {
            case Right(result) =>
              // _id may be a plain string or an ObjectId, which appears as {"$oid": ...} in the
              // JSON; if it is neither, id becomes an empty string.
              val id = root._id.string.getOption(result).orElse(root._id.$oid.string.getOption(result)).getOrElse("")
              Some(result.mapObject(_.add("id", Json.fromString(id))))
            case Left(err) =>
              log.error(err.getMessage)
              None
          }
        }
      }
  }
}
