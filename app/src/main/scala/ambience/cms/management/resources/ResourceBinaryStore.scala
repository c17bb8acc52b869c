/*
 * Stores uploaded resource bytes in a BinaryStore location and records a matching upload document
 * through ResourcesManager, and removes both on delete. write resolves the location, adds the
 * content with JSON metadata, and only then saves a FileUpload carrying the returned content id.
 * delete looks up that document's store and contentId, deletes the document, and then removes the
 * content. read and getFileInfo work from the saved upload JSON, whose "store" and "contentId"
 * fields lead back to the bytes. Failures travel as Left LogMessage values inside Task, and thrown
 * exceptions are recovered into Lefts at the end of each public chain.
 */
package ambience.cms.management.resources

import ambience.api.BinaryStore
import BinaryStore.{ContentId, Id, LocationId, MaxSizeException}
import ambience.arch.{TELM, TELMU}
import ambience.module.UserDB.User
import ambience.format.HumanReadableBytes
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.{DataBytes, Elixir, LogMessage}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.mongodb.scala.bson._

import ambience.cms.management.resources.ResourcesRouteBuilder._
import ambience.arch.EitherTELM

object ResourceBinaryStore  extends LoggingHelper2 {

  def write(user: User, manager: ResourcesManager, info: UploadInfo): TELM[Json] = {
    // A zero-length upload is only logged as a warning; the write still goes ahead.
    if (info.length == 0) log.warn(s"${info.store}-${info.category}-${info.name} bytes zero length")
    val locationId = LocationId(info.store)
    val metadata   = toMetadata(info)

    // Each EitherTELM step stops the chain at the first Left, so doWrite runs only once the
    // location has loaded.
    val task = for {
      _        <- EitherTELM(logInfo(s"Storing Upload user=${user.name} store=$locationId metadata=$metadata"))

      location <- EitherTELM(
                    Elixir.get[BinaryStore].location(locationId).map(_.toRight( LogMessage.Error("Can't load location " + locationId ) ))
                  )
      uuid     <- EitherTELM(doWrite(location, metadata, info.bytes))
      _        <- EitherTELM(logInfo(s"New Upload Added store=${location.id} uuid=$uuid"))
    } yield uuid

    // The upload document is saved only after the bytes are stored, because it needs the uuid
    // returned by the store.
    task.value.flatMap {
      case Right(uuid) => manager.save(user, toFileUpload(info, locationId, uuid).asJson)
      case Left(e)     => Task(Left(e))
    }
      .onErrorRecover {
        case ex: MaxSizeException => Left(buildMaxsizeError(ex))
        case ex                   => Left(LogMessage.ErrorEx("Binary Store upload " + ex.getMessage, ex))
      }
  }

  def delete(user: User, manager: ResourcesManager, overwrite: Boolean, store: String, category: String, name: String): TELMU = {
    // A missing upload or a failed content removal is ignored when overwriting
    getBinaryStoreId(manager, store, category, name)
      .flatMap {
        // When overwriting, a missing upload counts as success, so the caller can go on to write a
        // fresh one.
        case Left(lm) => if (overwrite) ambience.arch.TRUnit else Task.now(Left(lm))
        case Right(bId) =>
          val task = for {
            location <- EitherTELM(
                          Elixir.get[BinaryStore].location(bId.locationId).map(_.toRight( LogMessage.Error("Can't load location " + bId.locationId ) ))
                        )
            // The document is deleted before the content, so with overwrite set, a later failed
            // content removal still ends in Right.
            _        <- EitherTELM(manager.permanentDelete(user, store, category, name))
            _        <- EitherTELM(logInfo(s"Deleting Upload user=${user.name} $bId") )
            _  <- EitherTELM(doDelete(location, bId.contentId)
                              .map( _ match {
                                case Left(lm) => if(overwrite)  ambience.arch.RUnit  else Left(lm)
                                case Right(s) =>  ambience.arch.RUnit
                              })
                           )
          } yield( () )
          task.value
      }
      .onErrorRecover {
        case ex => log.error("DBinStore elete failed  " + ex)
          Left( LogMessage.ErrorEx("BinStore  deleting from store " + ex.getMessage, ex) )
      }
  }

  /**
   * Both fields must be BSON strings; if either is absent or of another type, the Left message
   * includes the whole document.
   */
  def getBinaryStoreId(manager: ResourcesManager, store: String, category: String, name: String): TELM[Id] =
    manager.getByStoreCategoryName(store, category, name).map {
      case None      => Left(LogMessage.Error(s"Upload not found with store category name ${store}_${category}_${name}"))
      case Some(doc) =>
        val  optId = for {
          cid   <- doc.get[BsonString]("contentId")
          store <- doc.get[BsonString]("store")
        } yield {
          Id(LocationId(store.getValue), ContentId(cid.getValue))
        }
        optId match {
          case Some(bId) => Right(bId)
          case None      => Left(LogMessage.Error("Problem getting BinaryStoreId " + doc))
        }
    }

  /**
   * Reads the first word of the exception message as the actual size and the last word as the
   * limit. For example, "5000000 over 1048576" gives a limit of 1048576 and an actual size of
   * 5000000, each formatted as a span. A word that is not a number is shown as 0.
   */
  def buildMaxsizeError(ex: MaxSizeException): LogMessage = {
    def toReadable(strOpt: Option[String]) = {
      val s: String = strOpt.map(_.trim).getOrElse("")
      val n         = s.toLongOption.getOrElse(0L)
      humanReadableBytesSpan(n)
    }
    val split       = ex.getMessage.split(" ")
    val maxSize     = toReadable(split.lastOption)
    val actual      = toReadable(split.headOption)
    LogMessage.Error(s"<p>Binary Store upload limit $maxSize exceeded. Actual ($actual)</p>")
  }

  private def doWrite(location: BinaryStore.Location, metadata: Json, dataBytes: DataBytes): TELM[String] = {
    location.add( BinaryStore.Content(dataBytes, metadata) ).map { cid =>
                  Right(cid.value)
                }.onErrorRecover {
                  case ex =>
                    log.error("Save bytes failed " + location.id + ": " + ex)
                    Left(LogMessage.ErrorEx("Error writing to store " + ex.getMessage, ex))
                }
  }

  private def doDelete(location: BinaryStore.Location, contentId: BinaryStore.ContentId): TELMU = {
    // The Boolean from remove is discarded, so a false result still yields Right.
    location.remove(contentId).map{ case  bool => ambience.arch.RUnit }.onErrorRecover {
                  case ex =>
                    log.error("Delete failed " + location.id + ": " + ex)
                    Left( LogMessage.ErrorEx("Error deleting from store " + ex.getMessage, ex) )
                }
  }

  /**
   * Stored alongside the bytes in the binary store, separate from the upload document that manager
   * saves.
   */
  private def toMetadata(info: UploadInfo) =
    Json.obj(
      "name"        -> Json.fromString(info.name       ),
      "description" -> Json.fromString(info.description),
      "category"    -> Json.fromString(info.category   ),
      "filename"    -> Json.fromString(info.filename   ),
      "length"      -> Json.fromLong(info.length       ),
      "contentType" -> Json.fromString(info.contentType)
    )


  /**
   * A missing id and missing content both produce empty DataBytes rather than a failed Task, so
   * callers cannot tell them apart from an empty file.
   */
  def read(user: User, json: Json): Task[DataBytes] = {
    val mayBeBid =  getBinaryStoreId(json)
    mayBeBid match {
      case Some(bId) =>
         BinaryStore.get(bId).map {
          case Some(content) => content.bytes
          case None => {
            log.warn("No content found in binary store=" + bId.locationId + " for contentId " + bId.contentId)
            DataBytes.empty
          }
        }
      case None => log.error("BinaryStoreId not found")
        Task.now( DataBytes.empty )
    }
  }

  def getFileInfo(json: Json): Option[BinaryStoreHelper.FileInfo] = {

    val mayBeBid = getBinaryStoreId(json)
    mayBeBid match {
      case None => None
      case Some(bId) =>
        // Returns None if the JSON lacks a file name or content type, even when the store id is
        // present.
        for {
          name        <- ResourceUtil.getFileName(json)
          contentType <- ResourceUtil.getContentType(json)
        } yield {
            // The digest depends only on location and content id, so it changes exactly when the
            // stored content changes.
            BinaryStoreHelper.FileInfo(name, contentType, ResourceUtil.getDigest(s"${bId.locationId}|${bId.contentId}"))
      }
    }
  }

  /**
   * Reads the same "store" and "contentId" field names that the circe encoding of FileUpload
   * produces in write.
   */
  def getBinaryStoreId(json: Json): Option[Id] =
    for {
      store     <- getStore(json)
      contentId <- getContentId(json)
    } yield Id(LocationId(store), ContentId(contentId))

  private def toFileUpload(info: UploadInfo, locationId: LocationId, contentId: String): FileUpload = {
    FileUpload(
      name        = info.name       ,
      description = info.description,
      category    = info.category   ,
      store       = info.store      ,
      contentType = info.contentType,
      fileSize    = info.length.toInt      ,
      contentId   = contentId
    )
  }

  private def getStore(json: Json): Option[String] =
    json.hcursor.downField("store").as[String].toOption

  private def getContentId(json: Json): Option[String] =
    json.hcursor.downField("contentId").as[String].toOption

  /**
   * Pairs the readable size with a tooltip from HumanReadableBytes.tip, for use inside HTML
   * messages.
   */
  def humanReadableBytesSpan(bytes: Long): String = {
    val tip = HumanReadableBytes.tip(bytes)
    s"<span class=\"hr-bytes\" title=\"$tip\">${HumanReadableBytes(bytes)}</span>"
  }

  /**
   * The message is by-name, so it is built only when the Task runs, not when the step is declared.
   */
  def logInfo(msg: => String): TELMU =  Task { log.info(msg); Right(()) }
}
