package ambience.framework

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.{BadRequestResponseT, ForbiddenResponseT, GET, Handler, NotFoundResponseT, POST}
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task

/**
 * The HTTP routes of a module's documents (UUIDDocuments), below the module's segment:
 *  - GET  `data`              all documents the user sees (the manager's listing)
 *  - GET  `data/<id>`         one document
 *  - GET  `download/<id>`     one document as a file
 *  - POST `data`              save the json body (add without `_id`, else replace)
 *  - POST `data-delete/<id>`, `data-undelete/<id>`
 * Changes need the `writeGroup` privilege.
 */
class UUIDDocumentRoute2(mgr: UUIDDocuments, writeGroup: String) {

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "data", getData(user)),
    GravityRoute.path(GET, "data/*", getDataSeg(user)),
    GravityRoute.path(GET, "download/*", getDownload(user)),
    GravityRoute.pathOnly(POST, "data", canWrite(user)(postData)),
    GravityRoute.path(POST, "data-delete/*", canWrite(user)(postDataDelete)),
    GravityRoute.path(POST, "data-undelete/*", canWrite(user)(postDataUndelete))
  )

  def route(user: User): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  def all(user: User): Task[GravityResponse] = mgr.get(user).map(GravityResponse.json)

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = all(user)

  def getDataSeg(user: User): Handler = GravityHelper.seg1 { uuid => _ =>
    mgr.get(user, uuid.value).flatMap {
      case Some(json) => Task.now(GravityResponse.json(json))
      case None       => NotFoundResponseT
    }
  }

  def getDownload(user: User): Handler = GravityHelper.seg1 { uuid => _ => mgr.download(user, uuid.value) }

  def postData(user: User, request: GravityRequest): Task[GravityResponse] =
    GravityHelper.jsonT(request).flatMap {
      case Some(json) => save(user, json)
      case None       => BadRequestResponseT("Invalid json")
    }

  def postData(user: User): Handler = request => postData(user, request)

  def postDataDelete(user: User): Handler = GravityHelper.seg1 { uuid => _ => delete(user, uuid.value) }

  def postDataUndelete(user: User): Handler = GravityHelper.seg1 { uuid => _ => undelete(user, uuid.value) }

  /** A new document comes back as stored (with its `_id`); otherwise the outcome. */
  def save(user: User, json: Json): Task[GravityResponse] =
    mgr.save(user, json).map {
      case Right(saved) => GravityResponse.json(saved)
      case Left(msg)    => GravityHelper.toResponse(msg)
    }

  def delete(user: User, uuid: String): Task[GravityResponse] = mgr.delete(user, uuid).map(GravityHelper.toResponse)

  def undelete(user: User, uuid: String): Task[GravityResponse] = mgr.undelete(user, uuid).map(GravityHelper.toResponse)

  def canWrite(user: User)(fn: User => Handler): Handler = request => canWrite(user, fn, request)

  def canWrite(user: User, fn: User => Handler, request: GravityRequest): Task[GravityResponse] =
    if (user.privileges.contains(writeGroup)) fn(user)(request) else ForbiddenResponseT
}

object UUIDDocumentRoute2 {
  def apply(mgr: UUIDDocumentManager2, writeGroup: String): UUIDDocumentRoute2 = new UUIDDocumentRoute2(mgr, writeGroup)
}
