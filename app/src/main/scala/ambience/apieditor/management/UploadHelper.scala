/*
 * Turns an uploaded API definition into a stored document. Text is parsed as JSON or YAML, then
 * checked against the OAS3 decoder. If overwrite is requested, the existing entry is deleted
 * first, and only then is the wrapper record built and saved through docRouteForAPI. Each failing
 * step ends in a bad-request response instead of an error.
 */
package ambience.apieditor.management

import ambience.apieditor.oas.OAS3
import ambience.framework.UUIDDocumentRoute2
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.BadRequestResponseT
import com.alvator.gravity.GravityResponse
import io.circe.Json
import com.alvator.mongodb.UploadHelper2.handleDeleteBeforeUpload
import monix.eval.Task

class UploadHelper(apiManager: APIManager,
                   docRouteForAPI: UUIDDocumentRoute2) extends LoggingHelper2 {

  /**
   * Builds the record for a new upload: unpublished, an empty roles list, and the definition kept
   * as a compact JSON string rather than nested JSON.
   */
  def uploadedAPI(user: User, name: String, apiJson: Json): Json = {
    val ret = Json.fromFields(List(
      "name" -> Json.fromString(name),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List(
        "roles" -> Json.fromValues(List()),
      )),
      "published" -> Json.fromBoolean(false),
      "api" -> Json.fromString(apiJson.noSpaces)
    ))
    log info s"Uploaded API: ${ret.spaces2}"
    ret
  }

  //Check if the API file is in the correct format (JSON or YAML)
  def prepareUploadedData(fileFormat: String, data: String): Either[String, Json] =
    // Any format other than exactly "json" goes to the YAML parser. YAML is turned into circe
    // Json, so both branches return the same type.
    if (fileFormat == "json") {
      io.circe.parser.parse(data: String) match {
        case Right(json) => Right(json)
        case Left(err) => Left(err.message)
      }
    } else {
      io.circe.yaml.parser.parse(data: String) match {
        case Right(json) => Right(json)
        case Left(err) => Left(err.message)
      }
    }

  def handleUpload(user: User, fileFormat: String,
                   name: String,
                   data: String,
                   overwrite: String): Task[GravityResponse] = {
    prepareUploadedData(fileFormat, data) match {
      case Right(json) =>
        // The spec is printed compactly and decoded again only to check it; the decoded OAS3 value
        // is thrown away.
        io.circe.parser.decode(json.noSpaces)(OAS3.decoder) match {
          case Right(_) =>
            val uploadPreparation: Task[LogMessage] =
              // Only the exact string "true" deletes first.
              if (overwrite == "true")
                handleDeleteBeforeUpload(apiManager, user, name)
              else Task.now(LogMessage.None)

            uploadPreparation.flatMap { message =>
              message match {
                // Saving goes ahead only on LogMessage.None, which is also what the non-overwrite
                // path returns. Any other message is logged and the upload is rejected.
                case LogMessage.None =>
                  val newAPI = uploadedAPI(user, name, json)
                  docRouteForAPI.save(user, newAPI)
                case msg =>
                  log(msg)
                  BadRequestResponseT("Overwrite removal failed")
              }
            }
          case Left(_) =>
            BadRequestResponseT(s"Upload failed, not valid OpenAPI 3.0.X format")
        }

      case Left(err) =>
        log error s"Upload failed $err"
        BadRequestResponseT(s"Upload failed $err")
    }

  }

}
