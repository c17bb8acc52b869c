/*
 * Stores uploaded file bytes in a binary-store location, records the upload through the UDManager,
 * and later reads, streams or deletes those bytes. In write, the upload is logged, the location is
 * loaded, the bytes are added with JSON metadata, and then a FileUpload JSON holding the location
 * id and content id is saved through the manager. In delete, those two ids are read back from the
 * manager's stored document, the manager record is removed, and then the content is removed. The
 * read methods take "store" and "contentId" from a JSON descriptor to fetch bytes, stream them or
 * build a FileInfo. In write and delete, thrown errors come back as Left LogMessages instead of
 * failed tasks.
 */
package ambience.ud.store

import ambience.api.BinaryStore.{
  Content, ContentId, Id, Location, LocationId, MaxSizeException
}

import ambience.api.BinaryStore
import ambience.arch.{EitherTELM, RUnit, TELM, TELMU, TRUnit}
import ambience.format.HumanReadableBytes
import ambience.module.UserDB.User
import ambience.ud.UDManager
import ambience.ud.UploadModule.UploadInfo
import ambience.ud.store.BinUploadAPI.{Access, FileUpload}
import ambience.ud.store.Store.FileInfo
import com.alvator.arch.Elixir.get
import com.alvator.arch.{DataBytes, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.bson.BsonString

import java.io.OutputStream

/*
 * Store using the binary-store-module
 */

class BinStore(locationId: LocationId) extends Store with LoggingHelper2 {

  /**
   * The steps run as an EitherT chain, so the first Left (for example a missing location) skips
   * every later step. The descriptor is saved only after the bytes are stored, and the manager's
   * result becomes the method's result.
   */
  def write(user: User, manager: UDManager, info: UploadInfo): TELM[Json] = {
    val metadata  = toMetadata(info)

    val task = for {
      _     <- EitherTELM(logInfo(
        s"Storing Upload user=${user.name} store=${locationId.value}" +
          s" metadata=$metadata"
      ))
      location <- EitherTELM(get[BinaryStore].location(locationId).map(
        _.toRight(LogMessage.Error(s"Can't load location $locationId"))))
      uuid <- EitherTELM(doWrite(location, metadata, info.bytes))
      _    <- EitherTELM(logInfo(s"New Upload Added store=${location.id.value}" +
        s" uuid=$uuid"))
    } yield uuid

    // The Right value is the content id returned by the store, and it is written into the
    // FileUpload record.
    task.value.flatMap {
      case Right(uuid) =>
        val upload = toFileUpload(info, locationId, uuid)
        manager.save(user, upload.asJson)

      case Left(msg)          =>
        Task(Left(msg))

    }.onErrorRecover {
      // A MaxSizeException is turned into a readable HTML limit message, and any other thrown
      // error becomes an ErrorEx carrying its message.
      case ex: MaxSizeException =>
        Left(buildMaxsizeError(ex))

      case ex                   =>
        Left(LogMessage.ErrorEx(s"Binary Store upload ${ex.getMessage}", ex))
    }
  }

  def delete(
    user: User,
    manager: UDManager,
    overwrite: Boolean,
    category: String,
    name: String,
  ): TELMU = {
    getBinaryStoreId(manager, category, name).flatMap {
      // When overwriting, an upload that can't be found or parsed is not an error, so replacing it
      // can go ahead.
      case Left(lm) if overwrite =>
        TRUnit

      case Left(lm) =>
        Task.now(Left(lm))

      case Right(bId) =>
        val task = for {
          location <- EitherTELM(get[BinaryStore].location(bId.locationId).map(
            _.toRight(
              LogMessage.Error(s"Can't load location ${bId.locationId}")
            )
          ))
          // The manager record is deleted before the content. If removing the content then fails
          // without overwrite, the Left is returned after the record is already gone.
          _        <- EitherTELM(manager.permanentDelete(user, category, name))
          _        <- EitherTELM(logInfo(s"Deleting Upload user=${user.name} $bId"))
          _        <- EitherTELM(doDelete(location, bId.contentId)
            .map {
              // With overwrite, a failure to remove the content is dropped, so the replacement is
              // not blocked.
              case Left(lm) if overwrite =>
                RUnit
              case x                     =>
                x
            })
        } yield ()

        task.value
    }.onErrorRecover {
      case ex: Throwable =>
        log.error(s"DBinStore elete failed  $ex")
        Left(
          LogMessage.ErrorEx(
            s"BinStore  deleting from store ${ex.getMessage}",
            ex,
          )
        )
    }
  }

  def getBinaryStoreId(
    manager: UDManager,
    category: String,
    name: String,
  ): TELM[Id] = {
    // Both "contentId" and "store" must be BSON strings in the document; if either is absent or
    // another type, a Left that shows the document is returned.
    manager.getByCategoryName(category, name).map {
      case None      =>
        Left(LogMessage.Error(s"Upload not found with category name ${
          category
        }_$name"))
      case Some(doc) =>
        val bId = for {
          cid   <- doc.get[BsonString]("contentId")
          store <- doc.get[BsonString]("store")
        } yield Id(LocationId(store.getValue), ContentId(cid.getValue))
        bId match {
          case Some(bId) =>
            Right(bId)
          case _         =>
            Left(LogMessage.Error(s"Problem getting BinaryStoreId $doc"))
        }
    }
  }

  /**
   * Takes the actual size from the message's first word and the limit from its last. For "5000000
   * exceeds 1048576", actual comes from 5000000 and the limit from 1048576. A missing or
   * non-numeric word is shown as 0 bytes.
   */
  def buildMaxsizeError(ex: MaxSizeException): LogMessage = {
    def toReadable(strOpt: Option[String]): String =
      humanReadableBytesSpan(
        strOpt.map(_.trim).getOrElse("").toLongOption.getOrElse(0)
      )

    val s       = ex.getMessage.split(" ")
    val maxSize = toReadable(s.lastOption)
    val actual  = toReadable(s.headOption)
    LogMessage.Error(
      s"<p>Binary Store upload limit $maxSize exceeded. Actual ($actual)</p>"
    )
  }

  private def doWrite(
    location: Location,
    metadata: Json,
    dataBytes: DataBytes,
  ): TELM[String] = {
    // Any failure of add is recovered as a Left, so callers get errors as values.
    location.add(
      Content(dataBytes, metadata)
    ).map {
      cid => Right(cid.value)
    }.onErrorRecover {
      case ex: Throwable =>
        log.error(s"Save bytes failed ${location.id.value}: $ex")
        Left(
          LogMessage.ErrorEx(s"Error writing to store ${ex.getMessage}", ex)
        )
    }
  }

  private def doDelete(location: Location, contentId: ContentId): TELMU = {
    // Like doWrite, any failure is logged and returned as a Left instead of failing the task.
    location.remove(contentId).map(
      _ => RUnit
    ).onErrorRecover {
      case ex: Throwable =>
        log.error(s"Delete failed ${location.id.value}: $ex")
        Left(
          LogMessage.ErrorEx(
            s"Error deleting from store ${ex.getMessage}",
            ex,
          )
        )
    }
  }

  private def toMetadata(info: UploadInfo): Json = {
    // This metadata is stored alongside the bytes. The content type falls back to
    // application/octet-stream, the same default toFileUpload uses.
    Json.obj(
      "name"        -> Json.fromString(info.name),
      "description" -> Json.fromString(info.description),
      "category"    -> Json.fromString(info.category),
      "filename"    -> Json.fromString(info.filename),
      "length"      -> Json.fromLong(info.length),
      "contentType" -> Json.fromString(
        info.optContentType.getOrElse("application/octet-stream")
      ),
    )
  }

  /*
   * Called by the app to get the file content.
   */
  def read(user: User, json: Json): Task[DataBytes] = {
    // Missing ids or missing content yield empty bytes rather than a failure, so callers see an
    // absent file as empty.
    getBinaryStoreId(json) match {
      case Some(bId) =>
        BinaryStore.get(bId).map {
          case Some(content) =>
            content.bytes

          case None          =>
            val msg = s"No content found in binary store=${
              bId.locationId.value
            } for contentId ${bId.contentId.value}"
            log.warn(msg)
            DataBytes.empty
        }

      case None      =>
        log.error(s"BinaryStoreId not found")
        Task.now(DataBytes.empty)
    }
  }

  def readToOutputStream(json: Json, os: OutputStream): Task[Unit] =
    getBinaryStoreId(json) match {
      case Some(bId) =>
        BinaryStore.get(bId).flatMap {
          case Some(content) =>
            // Each chunk of the byte observable is written to os in order; os is neither flushed
            // nor closed here.
            content.bytes.observable.map(os.write).completedL

          case None          =>
            val msg = s"No content found in binary store=${
              bId.locationId.value
            } for contentId ${bId.contentId.value}"
            log.warn(msg)
            Task.unit
        }.void

      case None      =>
        log.error(s"BinaryStoreId not found")
        Task.unit
    }

  def getFileInfo(json: Json): Option[FileInfo] = {
    getBinaryStoreId(json) match {
      case Some(bId) =>
        for {
          name        <- StoreUtil.getFileName(json)
          contentType <- StoreUtil.getContentType(json)
        } yield {
          // The digest is taken over "locationId|contentId", for example "loc1|abc". It is None
          // unless StoreUtil finds both a name and a content type.
          FileInfo(
            name,
            contentType,
            StoreUtil.getDigest(bId.locationId.value + "|" + bId.contentId.value),
          )
        }

      case None      =>
        None
    }
  }

  def getBinaryStoreId(json: Json): Option[Id] = {
    // Both "store" and "contentId" must decode as strings; otherwise the result is None.
    for {
      store     <- getStore(json)
      contentId <- getContentId(json)
    } yield Id(LocationId(store), ContentId(contentId))
  }

  private def toFileUpload(
    info: UploadInfo,
    locationId: LocationId,
    contentId: String,
  ): FileUpload = {
    FileUpload(
      info.name,
      info.description,
      info.category,
      info.optContentType.getOrElse("application/octet-stream"),
      Access(info.roles),
      locationId.value,
      contentId,
      info.length.toInt,
    )
  }

  private def getStore(json: Json): Option[String] =
    json.hcursor.downField("store").as[String].toOption

  private def getContentId(json: Json): Option[String] =
    json.hcursor.downField("contentId").as[String].toOption

  def humanReadableBytesSpan(bytes: Long): String = {
    val tip = HumanReadableBytes.tip(bytes)
    // The formatted size is the visible text, and HumanReadableBytes.tip supplies the hover title.
    s"""<span class="hr-bytes" title="$tip">${HumanReadableBytes(bytes)}</span>"""
  }
}
