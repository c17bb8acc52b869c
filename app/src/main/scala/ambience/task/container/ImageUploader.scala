/*
 * Takes the multipart item named "file" from a request and stores its bytes, plus metadata about
 * its source, name, MIME type and uploading user, in the binary-store location named by
 * configuration. On success it replies with a text path to the stored content, and otherwise with
 * a bad-request response.
 */
package ambience.task.container

import ambience.api.BinaryStore.{LocationId, Content}
import ambience.api.BinaryStore
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, MimeInfo, Path}
import com.alvator.gravity.Gravity.{BadRequestResponseT, FileUploadItem, Handler}
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.typesafe.config.Config
import io.circe.Json

object ImageUploader:

  lazy val store = Elixir.get[BinaryStore]
  lazy val imageStore = Elixir.get[Config].getString("ambience.modules.task-manager.image-store")
  /**
   * Not lazy, so the configuration key is read as soon as the object is first used.
   */
  val storeLocation = LocationId(imageStore)

  def apply(user: User): Handler = (request:GravityRequest) =>
    request.formItems.get("file") match
      case Some(file: FileUploadItem) =>
        store.location(storeLocation).flatMap {
          case Some(location) =>
            // The MIME type is derived only from the file name's extension, not from the uploaded
            // bytes.
            val mimeType = getMimeType(file.filename)
            val metadata = Json.obj("src" -> Json.fromString("task-lists/upload-image"),
              "filename" -> Json.fromString(file.filename),
              "mimeType" -> Json.fromString(mimeType),
              "user" -> Json.fromString(user.name))
            location.add(Content(file.data, metadata)).map { contentId =>
              // The reply is "binary-store/", then the store location's string form, then the new
              // content id.
              GravityResponse.text(s"binary-store/$storeLocation/${contentId.value}")
            }
          case None =>
            BadRequestResponseT("Bad binary store location")
        }
      // Covers both a missing "file" item and one that is not a file upload.
      case _ =>
        BadRequestResponseT("Unexpected input")

  def getMimeType(filename: String) = MimeInfo.mimeType(Path(filename)).value
