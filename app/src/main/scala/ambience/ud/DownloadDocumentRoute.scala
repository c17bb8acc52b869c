/*
 * Routes GET on "data" to getData for the given user, inheriting everything else from
 * UUIDDocumentRoute2 with the manager and write group.
 */
package ambience.ud

import ambience.framework.UUIDDocumentRoute2
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute

class DownloadDocumentRoute(mgr: DownloadManager, writeGroup: String)
  extends UUIDDocumentRoute2(mgr, writeGroup) {

  override def routes(user: User) = List(
    GravityRoute.path(GET,  "data", getData(user))
  )
}
