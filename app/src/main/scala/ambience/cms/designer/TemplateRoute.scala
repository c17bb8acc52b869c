/*
 * Serves the template designer's HTTP endpoints. A router sends GET and POST paths to handlers,
 * each wrapped by RouteHelper.withModUser with the module id. Each handler takes the trailing path
 * segment and loads a template through TemplateDesignerCodex. It then maps the Either result to a
 * response: a redirect, JSON, an HTML preview, generated CSS or JS, or an update status.
 */
package ambience.cms.designer

import ambience.cms.Lenses
import ambience.cms.designer.db.TemplateDesignerCodex
import ambience.gravity.GravityHelper
import ambience.module.{ProjectConfig, RouteHelper, UserDB}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task

object TemplateRoute extends LoggingHelper2 {
  val id: String = CMSDesignerModule.id

  /**
   * Being lazy, ProjectConfig is looked up from Elixir only on the first redirect, not when the
   * object is initialised.
   */
  lazy val prefix: String = Elixir.get[ProjectConfig].WebURL

  def route(user: UserDB.User): Handler =
    GravitySystem
      .fromRoutes(
        List(
          GravityRoute.path(GET, "open/*", RouteHelper.withModUser(id)(getOpenTemplateSeg)),
          GravityRoute.path(GET, "preview/*", RouteHelper.withModUser(id)(getTemplatePreviewSeg)),
          GravityRoute.path(GET, "style/*", RouteHelper.withModUser(id)(getTemplateStyle)),
          GravityRoute.path(GET, "js/*", RouteHelper.withModUser(id)(getTemplateJS)),
          GravityRoute.path(GET, "*", RouteHelper.withModUser(id)(getTemplateSeg)),
          GravityRoute.path(POST, "*", RouteHelper.withModUser(id)(postTemplateSeg))
        )
      )

  def getOpenTemplateSeg(user: User): Handler = GravityHelper.seg1 {
    case Segment(name) =>
      _ =>
        TemplateDesignerCodex.loadByName(user, name).map {
          case Right(json) =>
            // For example, id "abc" gives the Location prefix +
            // "/cms-designer/template/abc/index.html".
            val id      = Lenses._Id.getOption(json).getOrElse("")
            val url     = s"/cms-designer/template/$id/index.html"
            val headers = Headers(Header.Location(prefix + url))
            // 307 is a temporary redirect that keeps the request method. With an empty id the
            // target becomes "/cms-designer/template//index.html".
            GravityResponse(Status(307), headers)
          case Left(msg) =>
            // A failed lookup by name answers 404, while a failed lookup by uuid in the other
            // handlers answers 400.
            NotFoundResponse(msg)
        }
  }

  def getTemplateSeg(user: User): Handler = GravityHelper.seg1 {
    case Segment(uuid) =>
      _ =>
        TemplateDesignerCodex.load(user, uuid).map {
          case Right(json) => GravityResponse.json(json)
          case Left(msg)   => BadRequestResponse(msg)
        }
  }

  def postTemplateSeg(user: User): Handler =
    // The privilege is checked once, when the handler is built for this user, so without it every
    // POST goes to ForbiddenHandler.
    if (user.privileges.contains("mod-cms-group-edit")) {
      GravityHelper.seg1 {
        case Segment(uuid) =>
          GravityHelper.withJsonBody { json =>
            _ => update(user, uuid, json)
          }
      }
    } else {
      log.info(s"User ${user.name} does not have permission to edit Page Content")
      ForbiddenHandler
    }

  /**
   * pageId is the path segment; the Right payload is ignored and an empty OK is returned.
   */
  private def update(user: User, pageId: String, json: Json): Task[GravityResponse] =
    TemplateDesignerCodex.update(user, pageId, json).map {
      case Left(value) => BadRequestResponse(value)
      case Right(_)    => OkResponse()
    }

  def getTemplatePreviewSeg(user: User): Handler = GravityHelper.seg1 {
    case Segment(uuid) => handleTemplatePreview(user, uuid)
  }

  def handleTemplatePreview(user: User, uuid: String): Handler = _ =>
    TemplateDesignerCodex.load(user, uuid).map {
      // A template without a Content field yields an empty HTML page rather than an error.
      case Right(json) => GravityResponse.html(Lenses.Content.getOption(json).getOrElse(""))
      case Left(msg)   => BadRequestResponse(msg)
    }

  def getTemplateStyle(user: User): Handler = GravityHelper.seg1 {
    case Segment(uuid) => _ =>
        // replace strips every ".css" occurrence, so "abc.css" becomes "abc" and a bare "abc"
        // passes unchanged; flatMap is used because the style builder returns its own Task.
        val id = uuid.replace(".css", "")
        TemplateDesignerCodex.load(user, id).flatMap {
          case Right(templateJson) =>
            TemplateStyleHelper.build(user, id, templateJson)
          case Left(msg) =>
            Task(BadRequestResponse(msg))
        }
  }

  def getTemplateJS(user: User): Handler = GravityHelper.seg1 {
    case Segment(uuid) => req =>
      val id = uuid.replace(".js", "")
      TemplateDesignerCodex.load(user, id).flatMap {
        case Right(templateJson) =>
          I18N.getAcceptLanguage(req)
          // Request-derived parameters from CMSDesignerModule are passed on with isRuntime set to
          // false.
          val params = CMSDesignerModule.getParams(user, req)
          TemplateJSHelper.build(user, isRuntime = false, id, templateJson, params)
        case Left(msg) =>
          Task(BadRequestResponse(msg))
      }
  }

}
