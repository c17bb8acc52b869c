/*
 * Stores message attachments in a binary store and reads them back. Sending looks up the
 * configured location, writes each document's "bytes" field with metadata built from its name,
 * length and content type, and on any failure removes the attachments already written and returns
 * one HTML error message. Loading turns stored content back into a BSON document, or gathers the
 * metadata of several ids into one JSON array. Max-size failures carry "length:name" text that the
 * error-reply builder parses back.
 */
package ambience
package messages
package store

import ambience.api.BinaryStore
import ambience.api.BinaryStore.ContentId
import ambience.api.BinaryStore.Location
import ambience.api.BinaryStore.LocationId
import ambience.arch.EitherTELM
import ambience.arch.TELM
import ambience.format.HumanReadableBytes
import ambience.messages.Util.Length
import ambience.messages.Util.Name
import cats.implicits._
import com.alvator.arch.DataBytes
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.ErrorEx
import com.alvator.arch.LogMessage.LogMessageList
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import org.bson.BsonBinary
import org.bson.BsonInt32
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

class AttachmentsBinStore(sendLocationId: LocationId) extends LoggingHelper2 {

  /**
   * An unknown location gives a Left before any write. Otherwise each document goes through the
   * single-document send, and handleReply combines the results.
   */
  def send(docs: List[Document]): Task[Either[LogMessage, List[String]]] =
    Elixir.get[BinaryStore].location(sendLocationId)
      .map(_.toRight(LogMessage.Error("BinaryStore location not found " + sendLocationId)))
      .flatMap {
        case Left(lm)   => Task(Left(lm))
        case Right(loc) => handleReply(loc, docs.map(send(loc, _)))
      }
  def send(location: Location, doc: Document): Task[Either[LogMessage, String]] = {
    val metadata = toMetadata(doc)

    // The for-comprehension stops at the first Left, so a document without "bytes" is never
    // written and the success log is skipped.
    val task = (for {
      _     <- EitherTELM(debugT("Storing Attachment store=" + location.id + " metadata=" + metadata).map(Right(_)))
      bytes <- EitherTELM(Task(doc.get[BsonBinary]("bytes").toRight(LogMessage.Error("bytes field not found"))))
      uuid  <- EitherTELM(doWrite(location, metadata, DataBytes(bytes.getData)))
      _     <- EitherTELM(infoT("New Attachment Added store=" + location.id + " uuid=" + uuid).map(Right(_)))
    } yield uuid).value

    task.onErrorRecover {
      // Message is "length:name", decoded again by buildFileMaxsizeError
      case ex: BinaryStore.MaxSizeException =>
        // A document missing name or length gets empty metadata, so this yields "0:" here.
        val name = Name.getOption(metadata).getOrElse("")
        val len  = Length.getOption(metadata).getOrElse(0L)
        Left(LogMessage.ErrorEx(len.toString + ":" + name, ex))
      case ex => Left(LogMessage.ErrorEx("ss" + ex, ex))
    }
  }
  /**
   * Task.sequence runs the writes and keeps their order; separate splits Lefts from stored ids.
   * Only a run with no errors returns the ids. Otherwise errors are split into max-size ones and
   * the rest, every stored id is deleted, and a Left is returned whatever the deletion reports;
   * only a deletion result other than LogMessage.None is logged.
   */
  def handleReply(location: Location,
                  tasks: List[Task[Either[LogMessage, String]]]): Task[Either[LogMessage, List[String]]] =
    Task.sequence(tasks).flatMap(_.separate match {
      case (Nil, ids)  => Task(Right(ids))
      case (errs, ids) =>
        val (msLm, lm) = errs.partition(lm => lm match {
          case ErrorEx(_, ex) if ex.isInstanceOf[BinaryStore.MaxSizeException] => true
          case _ => false
        })
        // Any failure rolls back the attachments that were stored
        delete(location, ids).map(m => if (m != LogMessage.None) log.error(m.msg)).map(_ =>
            Left(buildErrorReply(location, msLm, lm))
        )
    })
  /**
   * Each line is already its own paragraph, and the whole list is wrapped once more in an outer
   * paragraph.
   */
  def buildErrorReply(location: Location, maxSizeLms: List[LogMessage], otherLms: List[LogMessage]): LogMessage = {
    val header =
      "<p>Message Send Failed</p><p>Binary Store Attachment upload limit " + humanReadableBytesSpan(
        location.maxSize) + " exceeded.</p>"
    val l =
      (header :: Nil) ++
        maxSizeLms.map(buildFileMaxsizeError) ++
        otherLms.map(lm => "<p>" + lm.msg + "</p>")

    LogMessage.Error(l.mkString("<p>", "", "</p>"))
  }
  def buildFileMaxsizeError(lm: LogMessage): String = {
    // "2048:report.pdf" gives (2048, "report.pdf"). A name containing ':' makes three parts and
    // falls to (0, "ERROR"). So does "0:", because split drops the trailing empty string. A
    // non-numeric size becomes 0.
    val (size, name) = lm.msg.split(":").toList match {
      case s :: n :: Nil => (s.toLongOption.getOrElse(0L), n)
      case _ => (0L, "ERROR")
    }
    s"<p>${safeString(name)} Actual (${humanReadableBytesSpan(size)}).</p>"
  }

  def load(locationId: LocationId, id: String): Task[Either[LogMessage, Document]] =
    BinaryStore.get(BinaryStore.Id(locationId, ContentId(id))).flatMap {
      case Some(content) => toDocument(content).map(Right(_))
      case None          =>
        log.warn("No content found in binary store=" + locationId + " for contentId " + id)
        Task.left(LogMessage.Error("No content found in binary store=" + locationId + " for contentId " + id))
    }

  /**
   * The stored metadata is the right side of deepMerge, so its own "id" key would win over the
   * requested id.
   */
  def loadMetadata(locationId: LocationId, id: String): Task[Either[LogMessage,Json]] =
    BinaryStore.get(BinaryStore.Id(locationId, ContentId(id))).map {
      case Some(content) => Right(Json.obj("id" -> Json.fromString(id)) deepMerge content.metadata)
      case None          =>
        log.warn("No content found in binary store=" + locationId + " for contentId " + id)
        Left(LogMessage.Error("No content found in binary store=" + locationId + " for contentId " + id))
    }
  /**
   * With no failures, each object is serialized and the text is parsed back as one array; an empty
   * id list yields []. Any missing id returns all the lookup errors together.
   */
  def load(locationId: LocationId, ids: List[String]): Task[Either[LogMessage,Json]] = {
    val tasks = ids.map(id => loadMetadata(locationId, id))
    Task.sequence[Either[LogMessage,Json], List](tasks).map(_.separate match {
      case (Nil, jsons) =>
        import io.circe.parser.parse
        parse(jsons.map(_.noSpaces).mkString("[", ",", "]")) match {
          case Left(err)   => Left(LogMessage.Error(err.getMessage))
          case Right(json) => Right(json)
        }
      case (errs, _)               => Left(LogMessageList(errs))
    })
  }

  def delete(locationId: LocationId, ids: List[String]): Task[LogMessage] =
    Elixir.get[BinaryStore].location(locationId).flatMap {
      case Some(loc) => delete(loc, ids)
      case None      => Task.now(LogMessage.Error("Binary Store location " + locationId + " not found"))
    }
  def delete(location: Location, ids: List[String]): Task[LogMessage] = {
    // Each successful remove maps to LogMessage.None. A failing remove fails the Task rather than
    // producing an error message.
    val tasks = ids.map(id => location.remove(ContentId(id)).as(LogMessage.None))
    Task.sequence[LogMessage, List](tasks).map(LogMessageList(_))
  }

  private def doWrite(location: Location, metadata: Json, dataBytes: DataBytes): TELM[String] =
    location.add(BinaryStore.Content(dataBytes, metadata)).map(_.value).map(Right(_))

  /**
   * Both name and length must be present, or the metadata is an empty object. Only contentType has
   * a default.
   */
  private def toMetadata(doc: Document): Json =
    (for {
      n <- doc.get[BsonString]("name")
      l <- doc.get[BsonInt32]("length")
    } yield {
      val ct = doc.get[BsonString]("contentType").map(_.getValue).getOrElse("application/octet-stream")
      Json.obj("name" -> Json.fromString(n.getValue), "length" -> Json.fromLong(l.getValue.toLong), "contentType" -> Json.fromString(ct))
    }).getOrElse(Json.obj())
  /**
   * Missing metadata fields default to "" and 0. Length is written back as Int64, although
   * toMetadata reads it as Int32. Byte chunks are concatenated in stream order.
   */
  private def toDocument(content: BinaryStore.Content): Task[Document] = {
    val md   = content.metadata
    val name = org.mongodb.scala.bson.BsonString(md.hcursor.downField("name").as[String].toOption.getOrElse(""))
    val len  = org.mongodb.scala.bson.BsonInt64(md.hcursor.downField("length").as[Long].toOption.getOrElse(0L))
    val ct   = org.mongodb.scala.bson.BsonString(md.hcursor.downField("contentType").as[String].toOption.getOrElse(""))
    content.bytes.observable.foldLeftL(Array.emptyByteArray) { case (a1, a2) => Array.concat(a1, a2) }.map(bytes =>
      Document("name" -> name, "length" -> len, "contentType" -> ct, "bytes" -> org.mongodb.scala.bson.BsonBinary(bytes))
    )
  }
  private def infoT(msg: String): Task[Unit]  = Task(log.info(msg))
  private def debugT(msg: String): Task[Unit] = Task(log.debug(msg))

  def exceedLimitError(limit: Long, name: String, size: Long): String =
    // The limit is printed as a raw number, unlike the formatted size.
    s"<p>Attachment ${safeString(name)} size ${humanReadableBytesSpan(size)} exceeds limit ${limit}</p>"

  def humanReadableBytesSpan(bytes: Long) =
    s"""<span class="hr-bytes" title="${HumanReadableBytes.tip(bytes)}">${HumanReadableBytes(bytes)}</span>"""

  def safeString(s: String) =
    // '&' is replaced first so the entities added afterwards are not escaped a second time.
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
}
