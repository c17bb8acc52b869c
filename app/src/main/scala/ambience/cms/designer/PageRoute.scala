/*
 * Serves the page designer's HTTP endpoints: group and site lists, loading and saving page JSON,
 * and per-page generated JavaScript, stylesheet and HTML preview. Each handler is built for one
 * user, takes a single path segment through GravityHelper.seg1, and calls PageDesignerCodex or
 * TemplateDesignerCodex. A Left message becomes a bad-request response, and a Right becomes JSON,
 * HTML or the response produced by a helper. The preview wraps the page content in its named
 * template and takes its CSP header from the page.
 */
package ambience.cms.designer

import ambience.cms.designer.db.{PageDesignerCodex, TemplateDesignerCodex}
import ambience.gravity.ContentSecurityPolicy.CSPMap
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.module.RouteHelper
import ambience.cms.Lenses.{Content, CSP, Group, Template, _Id}
import ambience.gravity.GravityHelper.withJsonBody
import cats.data.OptionT
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.DynamicTemplate
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT}
import com.alvator.gravity.GravityRoute.path
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.webserver.I18N.getAcceptLanguage
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task

object PageRoute extends LoggingHelper2 {
  val id = CMSDesignerModule.id
  def route(user: User) = fromRoutes(List(
    path(Gravity.GET,  "groups",                   RouteHelper.withModUser(id, loadGroups)),
    path(Gravity.GET,  "sites",                    RouteHelper.withModUser(id, loadSites)),
    path(Gravity.GET,  "preview/*",                RouteHelper.withModUser(id, getPagePreviewSeg)),
    path(Gravity.GET,  "template/*",               RouteHelper.withModUser(id, getPageTemplateSeg)),
    path(Gravity.GET,  "js/*",                     RouteHelper.withModUser(id, getPageJS)),
    path(Gravity.GET,  "style/*",                  RouteHelper.withModUser(id, getPageStyle)),
    path(Gravity.GET,  "*",                        RouteHelper.withModUser(id, getPageSeg)),
    path(Gravity.POST, "*",                        RouteHelper.withModUser(id, postPageSeg)),
  ))

  def loadGroups(user: User): Gravity.Handler =
    _ => PageDesignerCodex.loadGroups(user) map {
      case Right(gps) => GravityResponse.json(gps.asJson)
      case Left(msg)  => BadRequestResponse(msg)
    }

  def loadSites(user: User): Gravity.Handler =
    _ => PageDesignerCodex.loadSites(user) map {
      case Right(s)  => GravityResponse.json(s.asJson)
      case Left(msg) => BadRequestResponse(msg)
    }

  def getPageSeg(user: User): Gravity.Handler = GravityHelper.seg1 { uuid =>
    _ => PageDesignerCodex.load(user, uuid.value) map {
      case Right(json) => GravityResponse.json(json.asJson)
      case Left(msg)  => BadRequestResponse(msg)
    }
  }
  
  def postPageSeg(user: User): Gravity.Handler =
    // The privilege is checked once, when the handler is built for this user, not on each request;
    // without it every POST to a page gets the forbidden handler.
    if (user.privileges.contains("mod-cms-group-edit"))
      GravityHelper.seg1 { uuid =>
        withJsonBody { json =>
          _ => {
            update(user, uuid.value, json)
          }
        }
      }
    else {
      log.info("User " + user.name + " does not have permission to edit Page Content")
      Gravity.ForbiddenHandler
    }

  def getPageJS(user: User): Gravity.Handler = GravityHelper.seg1 { uuid =>
    req => {
      // Every occurrence of ".js" is removed from the segment, so "p1.js" loads page "p1"; the
      // stylesheet route strips ".css" the same way.
      val id = uuid.value.replace(".js","")
      PageDesignerCodex.load(user, id) flatMap {
        case Right(pageJson) =>
          val language = getAcceptLanguage(req)
          // The chain ends in None if the page has no _id or group, or if its group is not in the
          // group info list. The translation, i18n and build steps are lifted with liftF, so only
          // those three lookups can produce None.
          val res: OptionT[Task, GravityResponse] = for {
            id <- OptionT(Task.now(_Id.getOption(pageJson)))
            groupId <- OptionT(Task.now(Group.getOption(pageJson)))
            groupInfo <- OptionT(PageDesignerCodex.getGroupInfoList().map(_.find(_.id == groupId)))
            i18NResult <- OptionT.liftF(PageUtil.loadTranslations(language, groupInfo.i18nCategory))
            pageI18nList <- OptionT.liftF(PageDesignerCodex.loadI18NPropertyList(user, pageJson))
            res <- OptionT.liftF(PageJSHelper.build(user, false, id, pageJson, i18NResult, pageI18nList, CMSDesignerModule.getParams(user, req)))
          } yield res

          // A None from the chain becomes a bad request naming the stripped segment id, not the
          // page's _id.
          res.value.map {
            case Some(r) => r
            case None => BadRequestResponse("Problem loading page JS for page:" + id)
          }
        case Left(msg) =>
          Task(BadRequestResponse(msg))
      }
    }
  }
  
  def getPageStyle(user: User): Gravity.Handler = GravityHelper.seg1 { uuid =>
    _ => {
      val id = uuid.value.replace(".css", "")
      PageDesignerCodex.load(user, id) flatMap {
        case Right(pageJson) =>
          PageStyleHelper.build(user, id, pageJson)
        case Left(msg) =>
          Task(BadRequestResponse(msg))
      }
    }
  }

  def getPagePreviewSeg(user: User): Gravity.Handler = GravityHelper.seg1 { uuid =>
    handlePagePreview(user, uuid.value)
  }
  
  def getPageTemplateSeg(user: User): Gravity.Handler = GravityHelper.seg1 { name =>
    _ => TemplateDesignerCodex.loadByName(user, name.value) map {
      case Right(json) => GravityResponse.json(json)
      case Left(msg) => BadRequestResponse(msg)
    }
  }
  
  /**
   * Returns an empty OK on success, so callers learn nothing about the stored result beyond
   * success or the codex's error message.
   */
  def update(user: User, pageId: String, json: Json): Task[GravityResponse] = {
    PageDesignerCodex.update(user, pageId, json) map {
      case Left(value) =>
        BadRequestResponse(value)
      case Right(_) =>
        Gravity.OkResponse()
    }
  }

  def handlePagePreview(user: User, uuid: String): Gravity.Handler =
    _ => {
      PageDesignerCodex.load(user, uuid) flatMap {
        case Right(json) =>
          // A page without content previews as an empty string rather than failing.
          val content: String = Content.getOption(json) getOrElse ""
          Template.getOption(json) match {
            // Only a present, non-blank template name loads a template. A missing or
            // whitespace-only name falls to the raw-content branch below, which adds no CSP
            // header.
            case Some(templateName) if templateName.trim.nonEmpty =>
              TemplateDesignerCodex.loadByName(user, templateName) map {
                case Right(templateJson) =>
                  val templateContent = Content.getOption(templateJson) getOrElse ""
                  val template = DynamicTemplate(templateContent)
                  // The page content is passed as the value of the CONTENT parameter. A template
                  // that fails to load gives a bad request, not the unwrapped page.
                  val substitutedContent = template.substitute(Map("CONTENT" -> Some(content)))
                  val res = GravityResponse.html(substitutedContent)
                  // the CSP setting comes from the page, not the template
                  withCSPHeader(json, res)

                case Left(msg) =>
                  Gravity.BadRequestResponse(msg)
              }
            case _ =>
              Task.now {
                GravityResponse.html(content)
              }
          }
        case Left(msg) => BadRequestResponseT(msg)
      }
    }

  def withCSPHeader(json: Json, res: GravityResponse): GravityResponse = {
    // A page without a CSP value uses "full". A value with no entry in CSPMap leaves the response
    // without any CSP header.
    val csp = CSP.getOption(json) getOrElse "full"
    val cspHeaderOpt = CSPMap.get(csp)
    cspHeaderOpt.map(header =>
      res.withHeader(header)
    ).getOrElse(res)
  }

}
