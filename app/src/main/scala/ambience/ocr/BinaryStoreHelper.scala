/*
 * Reads, writes and deletes binary content in a store addressed by location and content id, with
 * every call returned as a Monix Task. getContent is the single lookup that serving, byte reads,
 * metadata reads and updates build on. Writes go through save, which turns any failure into None,
 * while delete and deleteAll turn failures into Left messages. When content is served, TIFF bytes
 * are converted to PNG, and getMimeType reports a matching content type.
 */
package ambience
package ocr

import api.BinaryStore
import api.BinaryStore.{ContentId, LocationId}
import module.UserDB.User
import Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.{DataBytes, Elixir, FullDataBytes, LoggingHelper2}
import com.alvator.gravity.Gravity.{Header, Headers, NotFoundResponseT, Status}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import io.circe.Json
import monix.eval.Task

object BinaryStoreHelper extends LoggingHelper2 {

  /**
   * Answers 200 with a content type, an inline or attachment disposition carrying the stored
   * filename if there is one, and the full body. Content that is not found gives the not-found
   * response instead.
   */
  def getContentAsHttpResponse(
                                store: LocationId,
                                contentId: ContentId,
                                isInline: Boolean
                      ): Task[GravityResponse] = {

    getContent(store, contentId).flatMap {

      case Some(content) =>

        val isTiff              = isTIFFMimeType(content)
        val mimeType            = getMimeType(content)
        val optFilename         = Filename.getOption(content.metadata)
        val contentType         = Header.ContentType(mimeType)
        val contentDisposition  = {
          if (isInline) ContentDisposition.inline(optFilename) else ContentDisposition.attachment(optFilename)
        }

        // Folds the streamed chunks into one array, so chunks of 3 and 2 bytes give a 5-byte body;
        // each concat copies everything gathered so far.
        val bytesT : Task[Array[Byte]] = content.bytes.observable.foldLeftL(Array.emptyByteArray)((a, b) => Array.concat(a, b))
        bytesT map { bytes =>

          GravityResponse(
            Status.OK,
            Headers(List(contentType, contentDisposition)),
            DataBytes(if (isTiff) TIFFConverter.convertToPNG(bytes) else bytes)
          )
        }

      case None => NotFoundResponseT
    }
  }

  def getMimeType(content: BinaryStore.Content): String =

    MimeType.getOption(content.metadata) match {
      // This guard must come before Some(mt): a TIFF has a stored type of "image/tiff", and it
      // must be reported as "image/png" instead.
      case _ if isTIFFMimeType(content) => "image/png"
      case Some(mt) => mt
      // Content with no stored MIME type is served as a generic byte stream.
      case None => "application/octet-stream"
    }

  def isTIFFMimeType(content: BinaryStore.Content): Boolean =

    MimeType.getOption(content.metadata) contains "image/tiff"

  // Stores the bytes as new content with the old metadata, then removes the old content
  def updateContent(
                     store: LocationId,
                     contentId: ContentId,
                     bytes: Array[Byte]
                   ): Task[Option[ContentId]] = {

    (for {

      old       <- OptionT(getContent(store, contentId))
      location  <- OptionT(Elixir.get[BinaryStore].location(store))
      // The new content is saved before the old is removed, so a failed save stops the chain with
      // None and the old content stays.
      newId     <- OptionT(save (location, old.metadata, bytes))
      // A failed delete becomes None here, so the whole result is None even though the new content
      // was already saved.
      _         <- OptionT(delete (location, contentId) map (_.toOption))

    } yield ContentId(newId)).value
  }

  def getContent(
                  store: LocationId,
                  contentId: ContentId
                ): Task[Option[BinaryStore.Content]] = {

    // A hit passes through unchanged; only a miss is logged.
    BinaryStore.get (BinaryStore.Id (store, contentId)) map {

      case ret @ Some (_) => ret
      case None =>
        log.warn (s"No content found in binary store=$store for contentId $contentId")
        None
    }
  }

  def getBytes(
                store: LocationId,
                contentId: ContentId
              ): Task[Option[Array[Byte]]] = {

    getContent (store, contentId).flatMap {
      // Missing content gives None without reading any bytes; otherwise the chunks are joined as
      // in getContentAsHttpResponse.
      case Some(content) => content.bytes.observable.foldLeftL(Array.emptyByteArray)((a, b) => Array.concat(a,b)).map(b => Some(b))
      case None          => Task.now(None)
    }
  }
  def getMetadata(
                   store: LocationId,
                   contentId: ContentId
                 ): Task[Option[Json]] = {

    getContent(store, contentId) map (_ map (_.metadata))
  }

  def doStoreUpload(
                     user: User,
                     store: String,
                     metadata: Json,
                     bytes : Array[Byte]
                   ): Task[Option[String]] = {

    val task = for {
      // Logging is wrapped as Some(()) to fit the OptionT chain, so it never short-circuits; only
      // the location lookup or the save can end the chain with None.
      _         <- OptionT (Task {log.info(s"Storing Resource user=${user.name} store=$store metadata=$metadata"); Option (())})
      // A store name with no known location ends the upload with None.
      location  <- OptionT (Elixir.get[BinaryStore].location(LocationId(store)))
      uuid      <- OptionT (save (location, metadata, bytes))
      _         <- OptionT (Task {log.info(s"New Resource Added store=$store uuid=$uuid"); Option (())})

    } yield uuid
    task.value
  }

  def save(
            location: BinaryStore.Location,
            metadata: Json,
            bytes   : Array[Byte]
          ): Task[Option[String]] = {

    val resp = location
      .add (BinaryStore.Content (FullDataBytes(bytes), metadata))
      .map {id => id.value.some}

    // Any failure from add is logged and recovered to None, so callers see an empty result rather
    // than a failed Task.
    resp.onErrorRecover {
      case ex: Throwable =>
        log.error (s"Save bytes failed ${location.id}: $ex")
        None
    }
  }

  def delete(
              location : BinaryStore.Location,
              contentId : ContentId
            ): Task[Either[String, Unit]] = {

    // The result of remove is discarded; a failure becomes a Left holding the exception text.
    location
      .remove(contentId)
      .map(_ => Right(()))
      .onErrorRecover {case ex: Throwable => Left(s"delete resource failed: $ex")}
  }

  def deleteAll(
                 location : BinaryStore.Location,
                 contentId : List[ContentId]
               ): Task[Either[String, Unit]] = {

    (for {
      // Each delete recovers its own errors, so there is one Either per id. An empty list gives
      // Right(()) and logs zero deletions.
      eithers     <- Task.sequence(contentId.map(delete(location, _)))
      l           : List[String]                = eithers.collect {case Left(x)          => x}
      r           : List[Right[String, Unit]]   = eithers.collect {case right @ Right(_) => right}
      _           = log.info(s"${r.size} BinaryStore items deleted ${location.id}")
      // With 3 ids and one failure, the log reports 2 deleted, the failure message is logged, and
      // one summary Left is returned.
      ret         = if (l == Nil) Right(()) else {l foreach (log.error(_)); Left(s"Problem deleting items from binary store ${location.id}")}
    } yield {
      ret
    }).onErrorRecover {
      case ex: Throwable => Left(s"delete all resources failed from ${location.id}: $ex")
    }
  }

}
