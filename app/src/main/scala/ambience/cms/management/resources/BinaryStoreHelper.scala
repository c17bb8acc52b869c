/*
 * Wraps a binary store's lookups, saves and deletes in Task operations that turn absence or
 * failure into None or Left values. Every read goes through getContent, which logs a warning on a
 * miss; the HTTP response builder, getBytes and getMetadata all derive from it. Writes first
 * resolve the store's Location and then save. updateContent saves a new copy carrying the old
 * metadata, and deletes the old id only after that save succeeds.
 */
package ambience
package cms
package management
package resources

import module.UserDB.User
import api.BinaryStore
import api.BinaryStore.{Id => BSID, _}

import cats.data.OptionT
import com.alvator.gravity.Gravity.{Header, Headers, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import io.circe.Json
import monix.eval.Task

import com.alvator.arch._

object BinaryStoreHelper extends LoggingHelper2 {

  import Elixir._

  final case class FileInfo(filename: String, contentType: String, digest: String)

  /**
   * Missing content yields NotFoundResponse. Otherwise the filename falls back to "content.data"
   * and the mime type to "application/octet-stream" when the metadata lacks them, and isInline
   * chooses inline or attachment disposition.
   */
  def getContentAsGravityResponse(store: LocationId, contentId: ContentId, isInline: Boolean): Task[GravityResponse] = {
    getContent(store, contentId) map {
      case Some(content) =>
        val filename = Lenses.Name.getOption(content.metadata).getOrElse("content.data")
        val contentType = Header.ContentType(
          Lenses.MimeType.getOption(content.metadata).getOrElse("application/octet-stream")
        )
        val contentDisposition =
          if (isInline) ContentDisposition.inline(filename)
          else ContentDisposition.attachment(filename)
        val headers = Headers(contentType, contentDisposition)

        GravityResponse(headers = headers, body = content.bytes)

      case None =>
        NotFoundResponse
    }
  }

  /**
   * Any None step stops the rest of the chain; for example, if the store has no location, nothing
   * is saved or deleted. The result is the id returned by save, not the old contentId.
   */
  def updateContent(store: LocationId, contentId: ContentId, bytes: Array[Byte]): Task[Option[ContentId]] =
    (for {
      old <- OptionT(getContent(store, contentId))
      location <- OptionT(get[BinaryStore].location(store))
      newId <- OptionT(save(location, old.metadata, bytes))
      _ <- OptionT(delete(location, contentId) map (_.toOption))
    }
    yield ContentId(newId)).value

  def getContent(store: LocationId, contentId: ContentId): Task[Option[Content]] =
    BinaryStore.get(BSID(store, contentId)) map {
      case Some(content) => Some(content)
      case None =>
        log.warn(s"No content found in binary store=$store for contentId $contentId")
        None
    }

  /**
   * Folds the content's observable chunks into one array by concatenating each chunk onto the
   * accumulator, so chunks of 3 and 2 bytes give 5 bytes. An empty stream gives Some of an empty
   * array, not None.
   */
  def getBytes(store: LocationId, contentId: ContentId): Task[Option[Array[Byte]]] =
    getContent(store, contentId) flatMap {
      case Some(content) =>
        import content.bytes._
        observable.foldLeftL[Array[Byte]](Array[Byte]()){ case (a, b) => Array.concat(a, b) } map (Some(_))

      case None => Task(None)
    }

  def getMetadata(store: LocationId, contentId: ContentId): Task[Option[Json]] =
    getContent(store, contentId) map {
      _ map (_.metadata)
    }

  /**
   * The logging steps return Option(()) so they fit the OptionT chain without stopping it. The
   * result is None only when the location lookup or the save yields None.
   */
  def doStoreUpload(user: User, store: String, metadata: Json, bytes: Array[Byte]): Task[Option[String]] = {
    val task = for {
      _        <- OptionT(Task {
        log.info(s"Storing Resource user=${ user.name } store=$store metadata=$metadata")
        Option(())
      })
      location <- OptionT(get[BinaryStore].location(LocationId(store)))
      uuid     <- OptionT(save(location, metadata, bytes))
      _        <- OptionT(Task {
        log.info(s"New Resource Added store=$store uuid=$uuid")
        Option(())
      })
    }
    yield uuid
    task.value
  }

  /**
   * Any error from add is logged and becomes None, so callers see a failed save as absence.
   */
  def save(location: Location, metadata: Json, bytes: Array[Byte]): Task[Option[String]] =
    (location add Content(FullDataBytes(bytes), metadata)
      map (id => Some(id.value)))
      .onErrorRecover {
        case ex =>
          log.error(s"Save bytes failed: $ex")
          None
      }

  /**
   * Errors from remove become a Left holding the exception text, and success maps to Right(()).
   */
  def delete(location: Location, contentId: ContentId): Task[Either[String, Unit]] =
    (location remove contentId
      as Right(()))
      .onErrorRecover {
        case ex =>
          Left(s"delete resource failed: $ex")
      }
}
