package ambience.framework

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.{BadRequestResponseT, ForbiddenResponseT, GET, Handler, POST}
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import monix.eval.Task

/**
 * The HTTP routes of a module's ObjectId documents (an AuditedDocumentManager2, which writes the
 * audit entries): GET `data`, POST `data` (a new document answers with its id),
 * POST `data-delete/<id>`, `data-undelete/<id>`. Changes need the `writeGroup` privilege.
 */
class AuditedDocumentRoute2(mgr: AuditedDocumentManager2, writeGroup: String) {

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "data", getData(user)),
    GravityRoute.pathOnly(POST, "data", canWrite(user)(postData)),
    GravityRoute.path(POST, "data-delete/*", canWrite(user)(postDataDelete)),
    GravityRoute.path(POST, "data-undelete/*", canWrite(user)(postDataUndelete))
  )

  def getData(user: User)(request: GravityRequest): Task[GravityResponse] = mgr.get(user).map(GravityResponse.json)

  def postData(user: User): Handler = request =>
    GravityHelper.jsonT(request).flatMap {
      case Some(json) => mgr.save(user, json).map(GravityHelper.toResponse)
      case None => BadRequestResponseT("Invalid json")
    }

  def postDataDelete(user: User): Handler = GravityHelper.seg1 { id => _ =>
    mgr.delete(user, id.value).map(GravityHelper.toResponse)
  }

  def postDataUndelete(user: User): Handler = GravityHelper.seg1 { id => _ =>
    mgr.undelete(user, id.value).map(GravityHelper.toResponse)
  }

  def canWrite(user: User)(fn: User => Handler): Handler = request =>
    if (user.privileges.contains(writeGroup)) fn(user)(request) else ForbiddenResponseT
}
