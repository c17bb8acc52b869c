/*
 * Serves a stored HTML template chosen by one path segment, looking it up through snapshotsManager
 * and rendering it with HTMLTemplateResponseBuilder. The public handler resolves the user itself
 * and answers unauthorized when there is none, while the private handler takes an already known
 * user. A missing template gives a not-found response.
 */
package ambience.cms
package management

import ambience.cms.designer.HTMLTemplateHelper._
import ambience.gravity.GravityHelper.seg1
import ambience.module.UserDB
import com.alvator.gravity.Gravity._

trait HTMLTemplateRoute {this: CMSManagementModule =>
  lazy val htmlTemplatePublicRoute: Handler = seg1{ uuid => req =>
    // The user is checked before the template lookup, so an anonymous request never reaches
    // snapshotsManager.
    getUser.flatMap {
      case Some(user) => snapshotsManager.getHTMLTemplateInfo(uuid.value)
        .flatMap {
          case Some((name, html, i18nCategory)) =>
            HTMLTemplateResponseBuilder.buildResponse(req, i18nCategory, user,
              TemplateInfo("", name, HTML(html)))
          case None => NotFoundResponseT
        }
      case None => UnauthorizedResponseT
    }
  }
  /**
   * Needs no unauthorized branch because the caller supplies the user.
   */
  def htmlTemplatePrivateRoute(user: UserDB.User): Handler = seg1{ uuid => req =>
    snapshotsManager.getHTMLTemplateInfo(uuid.value)
        .flatMap {
          case Some((name, html, i18nCategory)) =>
            HTMLTemplateResponseBuilder.buildResponse(req, i18nCategory, user,
              TemplateInfo("", name, HTML(html)))
          case None => NotFoundResponseT
        }
  }

}
