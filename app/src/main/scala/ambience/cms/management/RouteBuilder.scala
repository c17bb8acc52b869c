/*
 * Builds one user's content routes: bulk operations, fetching a document by UUID, adding a
 * document (blank or copied from another), and uploading a JSON file as a new document. Each
 * handler turns request data into a Task of GravityResponse, calling UUIDDocumentManager2 or
 * UUIDDocumentRoute2 for storage. An overwriting upload must finish deleting the same-named
 * document before the add starts. The constructor functions decide what blank content looks like
 * and whether uploaded JSON is valid content.
 */
package ambience
package cms
package management

import module.UserDB
import com.alvator.{ mongodb, webserver }
import com.alvator.arch.{ LoggingHelper2, LogMessage, SyncDataBytes }
import com.alvator.gravity.{ Gravity, GravityResponse, GravityRoute }
import com.alvator.coredata.JsonProcessor

import cats.syntax.either._
import io.circe._
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.Document
import org.mongodb.scala.bson.BsonString

import UserDB.User
import codex.BulkRoute
import framework._
import gravity.GravityHelper
import mongodb.UploadHelper2
import UploadHelper2.KeyData
import webserver.I18N
import I18N.Language

class RouteBuilder(val docManager   : UUIDDocumentManager2,
                   val docRoute     : UUIDDocumentRoute2,
                   val bulkRoute    : BulkRoute,
                   val blankJsonFn  : (User, Name) => Json,
                   val decodeFn     : Json => Either[DecodingFailure, Unit]
                  ) extends LoggingHelper2 {
  def gravityRoutes(user: User): List[GravityRoute] =
    List(
      GravityRoute.pathPrefix("bulk", bulkRoute.handler),
      GravityRoute.path(Gravity.GET, "data/*", getDataSeg(user)),
      GravityRoute.path(Gravity.POST, "add", postAdd(user)),
      GravityRoute.path(Gravity.POST, "upload", uploadRoute(user, docManager)),
      docRoute.route(user)
    )

  def getDataSeg(user: User): Gravity.Handler =
    GravityHelper.seg1 { uuid => request =>
      docManager.get(user, uuid.value).map {
        case Some(json) =>
          GravityResponse.json(json)
        case _ =>
          Gravity.NotFoundResponse()
      }
    }

  def postAdd(user: User): Gravity.Handler =
    GravityHelper.withJsonBody { json => request =>
      handleAdd(user, json, I18N.getAcceptLanguage(request))
    }

  def prepareNewContent(user: User, name: Name, copyFrom: Id): Task[Json] =
    // An empty copyFrom asks for blank content. A copyFrom that matches no document also falls
    // back to blank, with a warning, rather than failing the add.
    if(copyFrom.value.isEmpty)
      Task.now(blankJsonFn(user, name))
    else
      docManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name)).getOrElse {
          log.warn(s"Can't locate Content $copyFrom, using blank")
          blankJsonFn(user, name)
        }
      }

  def handleAdd(user: User, json: Json, language: Language): Task[GravityResponse] = {
    val params =
      // Both "name" and "copyFrom" must be present as strings, or params is None and the add
      // returns 400; a blank add therefore sends e.g. {"name":"x","copyFrom":""}.
      json.hcursor.downField("name").as[String].toOption.map(Name.apply).flatMap { name =>
        json.hcursor.downField("copyFrom").as[String].toOption.map(Id.apply).map { copyFrom =>
          (name, copyFrom)
        }
      }

    params match {
      case Some((name, copyFrom)) =>
        prepareNewContent(user, name, copyFrom).flatMap { cmsJson =>
          docRoute.save(user, cmsJson)
        }
      case _ => log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        Gravity.BadRequestResponseT("Bad json")
    }
  }

  /**
   * Drops the source's _id and overwrites name and owner, so the copy takes the new name and the
   * current user as owner.
   */
  def copy(user: User, name: Name): Json => Json = JsonProcessor.run (
    List(
      JsonProcessor.Remove(JsonProcessor.JsonPath("_id")),
      JsonProcessor.Add(None, "name", Json.fromString(name.value)),
      JsonProcessor.Add(None, "owner", Json.fromString(user.id))
    )
  )

  import Gravity._
  def handleUpload(user: User, docManager: UUIDDocumentManager2, data: SyncDataBytes, name: String, overwrite: Boolean): Task[GravityResponse] =
    // The upload bytes are read as UTF-8, and two checks give separate 400s: text that is not
    // JSON, and JSON that decodeFn rejects as content.
    parse(new String(data.bytes, UTF_8)) match {
      case Right(cmsJson) =>
        decodeFn(cmsJson) match {
          case Right(_) =>
            doUpload(user, docManager, name, cmsJson, overwrite)

          case Left(err) =>
            log.error(s"Cannot decode uploaded file as Content: ${err}")
            BadRequestResponseT("Decode Content failed")
        }
      case Left(err) =>
        log.error(s"Cannot decode uploaded file as json: ${err}")
        BadRequestResponseT("Decode json failed")
    }

  def doUpload(user: User, docManager: UUIDDocumentManager2, name: String, cmsJson: Json,  overwrite: Boolean): Task[GravityResponse] = {
    // Without overwrite nothing is deleted; with it, a Left from the delete step stops the upload
    // with 400 before docManager.add runs.
    val tPreparation: Task[Either[LogMessage, Option[KeyData]]] =
      if (overwrite)
        handleDeleteBeforeUpload(docManager, user, name)
      else
        Task.now(Right(None))

    tPreparation.flatMap {
      case Left(msg) => log(msg); BadRequestResponseT("Add failed")
      case Right(_) =>
        // The form's name replaces any "name" already in the uploaded JSON.
        val newDoc: Document = Document(prepareUpload(name, cmsJson, overwrite).noSpaces)
        docManager.add(user, BsonString(name), newDoc).map {
          case Right(_) =>
            OkResponse()
          case Left(msg) =>
            log(msg)
            BadRequestResponse("Add failed")
        }
    }
  }

  // Removes an existing document with the same name, but only when the user owns it
  def handleDeleteBeforeUpload(docManager: UUIDDocumentManager2, user: User, name: String): Task[Either[LogMessage, Option[KeyData]]] =
    UploadHelper2.findDocument(docManager, name).flatMap {
      // The owner must match user.id. Delete reports success as LogMessage.None; any other message
      // becomes Left, which fails the upload.
      case some @ Some(keyData) =>
        if (keyData.owner == user.id) {
          docManager.delete(user, keyData._id).map {
            case LogMessage.None => Right(some)
            case msg : LogMessage => Left(msg)
          }
        } else {
          Task.now(Left(LogMessage.Error(s"Can't overwrite - not the Owner")))
        }
      // No document with this name means nothing to delete, so the upload goes ahead as a plain
      // add.
      case _ =>
        Task.now(Right(None))
    }

  def prepareUpload(name: String, json: Json, isOverwrite: Boolean): Json =
    // mapObject changes only JSON objects, so a top-level array or scalar comes back without a
    // name.
    json.mapObject(_.add("name", Json.fromString(name)))

  def uploadRoute(user: User, docManager: UUIDDocumentManager2): Gravity.Handler =
    request =>
      request.formParameter("name").map { name =>
        // Only the exact string "true" turns overwrite on; "TRUE", "1" or a missing parameter all
        // mean false.
        val overwrite = request.formParameter("overwrite").getOrElse("false") == "true"
        log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
        request.formItems.get("file") match {
          // The "file" item must be a FileUploadItem; a plain form field with that name gives 400.
          case Some(file: FileUploadItem) =>
            handleUpload(user, docManager, file.data, name, overwrite)

          case _ =>
            BadRequestResponseT("Can't read file")
        }
      }.getOrElse {
        // A missing name is rejected before the file item is looked at.
        BadRequestResponseT("Missing form item 'name'")
      }
}
