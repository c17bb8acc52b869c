/*
 * Helpers for the binarystore steps, each an EitherT over Task with a String error: getLocation
 * resolves the store, getBytes and buildContent turn a record into Content that write adds;
 * getContent reads content back by the id in a record's field and contentToRecord turns it into a
 * record; deleteContent removes content by id and logs the deletion. Lookups that find nothing
 * come back as Left text rather than failed Tasks.
 */
package ambience.etl
package binarystore

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import cats.data.EitherT
import com.alvator.arch.{DataBytes, Elixir, FullDataBytes, LogMessage, MimeInfo, Path}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString, BsonValue}

/**
 * The binarystore steps: a record's bytes put in, read from and deleted from a location of the
 * BinaryStore. Each content's metadata holds its filename, length and mimeType.
 */
object BinaryStoreCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    BinaryStoreWriter, BinaryStoreWriterField, BinaryStoreReader, BinaryStoreReaderField, BinaryStoreDeleter,
    BinaryStoreDeleterField)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.binarystore", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  type Result[A] = EitherT[Task, String, A]

  private def string(doc: ETLRecord, field: String): Option[String] =
    // Only a BsonString counts; a missing field or one holding a number gives None.
    doc.get[BsonValue](field).collect { case s: BsonString => s.getValue }

  def getLocation(id: LocationId): Result[Location] =
    // An unknown id is a Left naming it, not a failed Task.
    EitherT(Elixir.get[BinaryStore].location(id).map(_.toRight(s"No binary store ${id.value}")))

  /** The location named in the record's field. */
  def getLocation(doc: ETLRecord, storeField: String): Result[Location] =
    string(doc, storeField) match {
      case Some(id) => getLocation(LocationId(id))
      case None     => EitherT.leftT(s"No binary store name in field $storeField")
    }

  /** The record's "bytes" field. */
  def getBytes(doc: ETLRecord): Result[Array[Byte]] =
    // Any value that is not binary, such as a Base64 string, is a Left.
    EitherT.fromEither(doc.get[BsonValue]("bytes") match {
      case Some(b: BsonBinary) => Right(b.getData)
      case _                   => Left("No bytes field")
    })

  /** The bytes with the record's filename, and its mimeType or the one of the filename's extension. */
  def buildContent(cxt: Builder.Context, doc: ETLRecord, bytes: Array[Byte]): Result[Content] = {
    val filename = string(doc, "filename").getOrElse("")
    // A mimeType field in the record wins; only without one is it taken from the filename's
    // extension.
    val mimeType = string(doc, "mimeType").getOrElse(MimeInfo.mimeType(Path(filename)).value)
    EitherT.rightT(Content(FullDataBytes(bytes), Json.obj(
      "filename" -> Json.fromString(filename),
      "length"   -> Json.fromLong(bytes.length.toLong),
      "mimeType" -> Json.fromString(mimeType))))
  }

  def write(location: Location, content: Content): Result[ContentId] =
    // attempt turns an exception from add into a Left with the location id and message, so a
    // failed write doesn't fail the Task.
    EitherT(location.add(content).attempt.map(_.left.map(ex => s"Can't write to ${location.id.value}: ${ex.getMessage}")))

  def getContentId(doc: ETLRecord, contentIdField: String): Either[String, ContentId] =
    string(doc, contentIdField).map(ContentId(_)).toRight(s"No content id in field $contentIdField")

  def getContent(doc: ETLRecord, contentIdField: String, location: Location): Result[Content] =
    for {
      // The id is read before the store is asked, so a record without one never reaches
      // location.get.
      id      <- EitherT.fromEither[Task](getContentId(doc, contentIdField))
      content <- EitherT(location.get(id).map(_.toRight(s"No content ${id.value} in ${location.id.value}")))
    } yield content

  def deleteContent(cxt: Builder.Context, location: Location, contentId: String): Result[Unit] =
    // Only a successful remove is logged; a failure's message goes into the Left instead.
    EitherT(location.remove(ContentId(contentId)).attempt.flatMap {
      case Right(_)  => cxt.logT(LogMessage.Info(s"Deleted $contentId from ${location.id.value}")).as(Right(()))
      case Left(ex)  => Task.now(Left(s"Can't delete $contentId from ${location.id.value}: ${ex.getMessage}"))
    })

  /** The content's bytes, with its metadata's string filename and mimeType and its length. */
  def contentToRecord(cxt: Builder.Context, content: Content): Result[ETLRecord] =
    EitherT.right(DataBytes.toFullT(content.bytes).map { full =>
      val meta = content.metadata.hcursor
      val strings: List[(String, BsonValue)] =
        // Metadata keys that are missing or not strings are left out, so the record may lack
        // filename or mimeType; length is recomputed from the bytes, not read from the metadata.
        List("filename", "mimeType").flatMap(k => meta.get[String](k).toOption.map(v => k -> BsonString(v)))
      ETLRecord("bytes" -> BsonBinary(full.bytes), "length" -> BsonInt64(full.bytes.length.toLong)) ++ strings
    })
}
