/*
 * Stores, fetches and removes attachment documents in the attachments collection, turning driver
 * exceptions into LogMessage values inside a Task. Every query matches on a string _id, using
 * where for one id or whereIds for several. The list load leaves out the bytes field, sends the
 * results through circe JSON and renames _id to id.
 */
package ambience.messages.db

import ambience.messages.Collections
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.json.JsonLens
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task
import org.bson.BsonMaximumSizeExceededException
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections.exclude

class AttachmentsMongoDB(val mongoDB: MongoDB) extends AttachmentsDB with LoggingHelper2 {

  import JsonLens._
  import LogMessage.{Error, ErrorEx}

  private lazy val col = Collections.attachmentsCltn

  /**
   * The returned ids are read from the input documents after the insert succeeds, so a document
   * whose _id is missing or not a string is left out of the list.
   */
  def send(docs: List[Document]): Task[Either[LogMessage, List[String]]] =
    col insertManyT docs map { _ =>
      Right(docs.flatMap(_.get[BsonString]("_id").map(_.getValue)))
    } onErrorRecover {
      case ex: BsonMaximumSizeExceededException =>
        Left(ErrorEx("Attachment problem. Mongodb max size 16777216 bytes exceeded", ex))
      case ex => Left(ErrorEx(s"Attachment problem. $ex", ex))
    }

  def load(id: String): Task[Either[LogMessage, Document]] =
    for {
      _ <- Task(log.debug(s"Loading Message Attachment id:$id"))
      // headOptionL gives None when nothing matches, and that becomes an Error value rather than a
      // failed Task.
      response <- col.findO(where(id)).headOptionL map {
                   case None      => Left(Error(s"No Message Attachment found with id:$id"))
                   case Some(doc) => Right(doc)
                 }
    } yield response

  def load(ids: List[String]): Task[Either[LogMessage, Json]] = {
    val empty = Right(Json.fromValues(Nil))
    // An empty id list returns an empty JSON array without querying the database.
    if (ids.isEmpty) Task.now(empty)
    else {
      val opts = FindOptions(projections = Some(exclude("bytes")))
      col.findO(whereIds(ids), opts).toListL map { reply =>
        // Each document becomes JSON text and the texts are joined into one array literal, so two
        // documents give "[{...},{...}]" and a single parse yields one array.
        io.circe.parser.parse(reply.map(_.toJson()).mkString("[", ",", "]")) match {
          case Left(err) => Left(Error(s"Error parsing BSON json output: $err"))
          case Right(json) =>
            json.asArray match {
              case None => empty
              case Some(arr) =>
                // expose the Mongo "_id" as "id"
                val vs = arr.map { item =>
                  // A missing or non-string _id becomes "" instead of dropping the item.
                  val id = IdLens.getOption(item).getOrElse("")
                  item.mapObject(_.add("id", Json.fromString(id)).remove("_id"))
                }
                Right(Json.fromValues(vs))
            }
        }
      }
    }
  }

  def delete(ids: List[String]): Task[LogMessage] =
    // An empty list returns LogMessage.None at once, and deletion errors are recovered into
    // ErrorEx, so this Task does not fail.
    if (ids == Nil) Task.now(LogMessage.None)
    else {
      col.deleteManyT(whereIds(ids)) map { res =>
        log info s"${res.getDeletedCount} Attachments deleted"
        LogMessage.None
      } onErrorRecover {
        case ex: Throwable => ErrorEx(ex.getMessage, ex)
      }
    }

  private val IdLens = root._id.string

  def where(id: String): Bson = Filters.eq("_id", BsonString(id))

  /**
   * Builds one equality clause per id and joins them with or, so duplicate ids just repeat a
   * clause.
   */
  def whereIds(ids: List[String]): Bson = Filters.or(ids.map(where): _*)
}
