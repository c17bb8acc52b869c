/*
 * Stores and reads messages as JSON in a MongoDB collection and returns Monix tasks, most of which
 * turn failures into LogMessage values instead of raising them. Stored documents come back as JSON
 * text that is wrapped in brackets and parsed by circe as one array. The where and whereIds
 * filters match on _id and are shared by loading and deleting.
 */
package ambience.messages.db

import scala.jdk.CollectionConverters._

import ambience.api.BinaryStore.LocationId
import ambience.messages.Collections.messagesCltn
import ambience.messages.db.MessagesDB._
import ambience.messages.store.AttachmentsStore._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB}
import com.mongodb.client.result.DeleteResult
import io.circe.Json
import io.circe.parser
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}

class MessagesMongoDB(val mongoDB: MongoDB)
    extends MessagesDB with LoggingHelper2 {
  lazy val col = messagesCltn

  def send(msg: Json): Task[LogMessage] = {
    val doc = Document(msg.noSpaces)
    col.insertOneT(doc).map(s => LogMessage.None).onErrorRecover {
      case ex => LogMessage.ErrorEx("Send Message failed", ex)
    }
  }

  def load(id: String): Task[Either[LogMessage, Json]] =
    for {
      _ <- Task(log.debug("Loading Message id:" + id))
      // headOptionL gives at most one document, so a missing id yields "[]", which parses to an
      // empty array and reaches the not-found Left.
      response <- col.findO(where(id)).headOptionL.map { reply =>
        parser.parse(reply.map(_.toJson).mkString("[", ",", "]")) match {
          case Left(err) =>
            Left(LogMessage.Error("Error parsing BSON json output: " + err))
          case Right(json) =>
            json.asArray match {
              case None => Left(LogMessage.Error("Expected JSON Array"))
              case Some(arr) =>
                arr.headOption match {
                  case Some(head) => Right(head)
                  case None =>
                    Left(LogMessage.Error("No Message found with id:" + id))
                }
            }
        }
      }
    } yield response

  def load(ids: List[String]): Task[Either[LogMessage, Json]] = {
    // An empty list returns an empty JSON array without running a query.
    if (ids.isEmpty) return Task.now(Right(Json.fromValues(Nil)))

    // Results come back newest first by created; ids with no matching document are simply absent.
    val opts = FindOptions(sorts = Some(Sorts.descending("created")))
    for {
      reply <- col.findO(whereIds(ids), opts).toListL
    } yield parser.parse(reply.map(_.toJson).mkString("[", ",", "]")) match {
      case Left(err) =>
        Left(LogMessage.Error("Error parsing BSON json output: " + err))
      case Right(json) => Right(json)
    }
  }

  def getOlderThan(minutes: Int): Task[Either[LogMessage, List[DeleteInfo]]] = {
    // require throws before any Task is built, so a non-positive value fails the caller directly
    // rather than through Left.
    require(minutes > 0)

    col
      .aggregateO(AggregationBuilder.build(minutes): _*)
      .map { doc =>
        // A string store field means the attachments live at that binary location; otherwise they
        // are held with the message.
        val storeInfo = doc
          .get[BsonString]("store")
          .map(_.getValue)
          .map(id => BinStoreInfo(LocationId(id)))
          .getOrElse(MsgStoreInfo)
        // Gives None unless both arrays exist; for example, attachments ["a","b"] and
        // forwardedAttachments ["b"] give {a,b}.
        def deleteInfo(id: String) =
          for {
            att <- doc.get[BsonArray]("attachments")
            fatt <- doc.get[BsonArray]("forwardedAttachments")
          } yield DeleteInfo(
              storeInfo,
              id,
              arraysToStringSet(att) ++ arraysToStringSet(fatt)
          )
        // Documents without a string _id or without both arrays are dropped by the flatten below.
        doc.get[BsonString]("_id").map(_.getValue).flatMap(deleteInfo)
      }
      .toListL
      .map(list => Right(list.flatten))
      .onErrorRecover {
        case e: Throwable => Left(LogMessage.Error(e.getMessage))
      }
  }

  def arraysToStringSet(ba: BsonArray): Set[String] =
    // Non-string elements are skipped, and duplicates collapse in the Set.
    ba.asScala.flatMap { v => if (v.isString) Some(v.asString.getValue) else None }.toSet

  def delete(ids: List[String]): Task[LogMessage] =
    if (ids == Nil) Task.now(LogMessage.None)
    else {
      col
        .deleteManyT(whereIds(ids))
        .map { (res: DeleteResult) =>
          log.info(res.getDeletedCount + " Messages deleted")
          LogMessage.None
        }
        .onErrorRecover {
          case e: Throwable => LogMessage.ErrorEx(e.getMessage, e)
        }
    }

  def where(id: String): Bson = Filters.eq("_id", BsonString(id))
  /**
   * Builds one _id equality clause per id, so a document matching any of them is selected.
   */
  def whereIds(ids: List[String]): Bson = Filters.or(ids.map(where): _*)
}
