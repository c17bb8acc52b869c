/*
 * Serves published CMS pages and template previews to a signed-in user, along with the JavaScript,
 * CSS and stored resources they reference. Each route loads a page or template document through
 * the runtime codex. It then either hands the document to a JS or style helper, or renders HTML
 * through RuntimeHTML. Rendered HTML gets its placeholders filled from a fixed substitution map
 * and the request language, and then a Content-Security-Policy header picked by name. A missing
 * document gives a not-found reply, except the page-JS route, which answers with a bad request.
 */
package ambience.cms.designer

import ambience.cms.designer.db.{PageDesignerCodex => rd, RuntimeCodex => rc}
import ambience.cms.designer.runtime.{HTMLBuilder2, RuntimeHTML}
import ambience.cms.IncludesHelper.Includes
import ambience.cms.{IncludesHelper, Lenses, Util}
import ambience.gravity.ContentSecurityPolicy
import ambience.module.UserDB.User
import ambience.module.{Module, NoModPrivilege, RouteHelper}
import cats.data.OptionT
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravitySystem._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{WebReply, I18N}
import ambience.gravity.GravityHelper._
import monix.eval.Task
import org.bson.BsonString

import scala.jdk.CollectionConverters._

class CMSRuntimeModule(val webReply: WebReply) extends Module with LoggingHelper2 with NoModPrivilege with IncludesHelper {
        val id = "cms-runtime"
      val name = "CMS Runtime"
       val url = ""

  /**
   * Shared with the designer module and read only when getParams runs. Being lazy, it is not
   * touched while the module is constructed.
   */
  lazy val codeLoader = CMSDesignerModule.codeLoader

  // The handler gets the signed-in user.
  private def userPath(method: Method, s: String, fn: User => Handler): GravityRoute =
    GravityRoute.path(method, s, RouteHelper.withUser(fn))

  lazy val route: Handler = fromRoutes(List(
    userPath(POST, "template-preview/*"          , user => seg1(id => request => {
      // The POST form of template-preview reads csp from the form body, while the GET form below
      // reads it from the query string. Both fall back to "full", which withCSPHeader then looks
      // up in CSPMap.
      val csp = request.formParameter("csp").getOrElse("full")
      val language = I18N.getAcceptLanguage(request)
      handleTemplateRuntime(user, language, webReply, id.value, csp)
    })),
    userPath(GET, "template-preview/*"           , user => seg1(id => request => {
      val csp = request.parameter("csp").getOrElse("full")
      val language = I18N.getAcceptLanguage(request)
      handleTemplateRuntime(user, language, webReply, id.value, csp)
    })),
    userPath(GET, "template-preview/js/*"        , user => seg1(id => req => {
      for {
        // replace strips every ".js" in the segment, so "home.js" becomes "home". The same segment
        // is used unchanged when it has no suffix.
        templateJson <- rc.loadTemplate(user, id.value.replace(".js",""))
        response     <- templateJson match {
          // The builder is given the _id stored inside the loaded JSON, not the URL segment. The
          // None message below still shows the URL segment, because the inner id is out of scope
          // there.
          case Some(templateJson) => Lenses._Id.getOption(templateJson) match {
            case Some(id) => TemplateJSHelper.build(user, isRuntime = true, id, templateJson, getParams(user, req))
            case None     => NotFoundResponseT(s"Template id:$id not found for js")
          }
          case None => NotFoundResponseT(s"Template id:$id not found for js (2)")
        }
      } yield response
    })),
    userPath(GET, "template-preview/style/*"     , user => seg1(id => _ => {
      for {
        templateJson <- rc.loadTemplate(user, id.value.replace(".css",""))
        response     <- templateJson match {
          case Some(templateJson) => Lenses._Id.getOption(templateJson) match {
            case Some(id) => TemplateStyleHelper.build(user, id, templateJson, includePageCSS = true)
            case None     => NotFoundResponseT(s"Template id:$id not found for css")
          }
          case None => NotFoundResponseT(s"Template id:$id not found for css (2)")
        }
      } yield response
    })),
    userPath(GET, "*/*"                  , user => seg2((group, path) => request => {
      val language = I18N.getAcceptLanguage(request)
      // "about.html" is looked up as page path "about" in the named group.
      handlePageRuntime(user, language, webReply, group.value, path.value.replace(".html",""))
    })),
    userPath(GET, "js/*/*"               , user => seg2((group, path) => req => {
      val language = I18N.getAcceptLanguage(req)
      // Any None in this chain ends it early: no page, a page without _id, or a group name absent
      // from getGroupInfoList. Each gives the BadRequest below. The liftF steps cannot yield None;
      // their failures fail the Task instead.
      val res = for {
        pageJson        <- OptionT(rc .loadPage(user, group.value, path.value.replace(".js", "")))
        id              <- OptionT(Task.now(Lenses._Id.getOption(pageJson)))
        // The matched group's i18nCategory chooses which translation set loadTranslations returns
        // for the request language.
        groupInfo       <- OptionT(rd .getGroupInfoList().map(_.find(_.name == group.value)))
        i18NResult      <- OptionT.liftF(PageUtil.loadTranslations(language, groupInfo.i18nCategory))
        pageI18nList    <- OptionT.liftF(rd .loadI18NPropertyList(user, pageJson))
        r               <- OptionT.liftF(PageJSHelper.build(user, isRuntime = true, id, pageJson,
          i18NResult, pageI18nList, getParams(user, req)))
      } yield r
      res.value.map {
        case Some(r) =>
          r
        case None    => BadRequestResponse(s"Problem loading page JS for group:${group.value} path:${path.value}")
      }
    })),
    userPath(GET, "style/*/*"            , user => seg2((group, path) => _ => {
      for {
        pageJson <- rc.loadPage(user, group.value, path.value.replace(".css", ""))
        response <- pageJson match {
          case Some(pageJson) => Lenses._Id.getOption(pageJson) match {
            case Some(id) => PageStyleHelper.build(user, id, pageJson, includePageCSS = true)
            case None     => NotFoundResponseT(s"Page ${group.value}/${path.value} not found for css")
          }
          case None => NotFoundResponseT(s"Page ${group.value}/${path.value} not found for css (2)")
        }
      } yield response
    })),
    userPath(GET, "*/*/*/*"               , user => seg4((_, _, store, name) => _ => {
      // resource named store__name; the first two segments are ignored
      CMSDesignerModule.getResource(user, store.value, s"${store.value}__${name.value}")
    })),
    userPath(GET, "*/*/*/*/*"               , user => seg2((_, _) => seg3((store, category, name)
    => _ => {
      // resource named store_category_name; the first two segments are ignored
      CMSDesignerModule.getResource(user, store.value, s"${store.value}_${category.value}_${name.value}")
    })))))

  def handleTemplateRuntime(user: User, lang: Language, webReply: WebReply,
                            id: String, csp: String): Task[GravityResponse] =
    // Includes are worked out again on every request from webReply and the request language.
    buildTemplate(user, lang, includes = extractIncludes(webReply, lang), id, csp)

  def handlePageRuntime(user: User, lang: Language, webReply: WebReply,
                        group: String, path: String): Task[GravityResponse] =
    buildPage(user, lang, includes = extractIncludes(webReply, lang), group, path)

  def buildPage(user: User, lang: Language, includes: Includes, group: String, path: String): Task[GravityResponse] = for {
    optDoc          <- rc.loadPageDoc(user, group, path)
    // The template name is read from the page document's "template" string field. It is None when
    // the page is missing, so loadTemplateDocByName gets None.
    template        <- Task.now(optDoc.flatMap(_ .get   [BsonString]("template")).map(_.getValue))
    optTemplateDoc  <- rc.loadTemplateDocByName(user, template)
    groupPiList     <- rc.loadGroupPageInfoList(user, group)
    groupMap        <- rc.loadGroupMap()
    piList          <- rc.loadPageInfoList(user)
    // All the loads above run before optDoc is checked, so a missing page still performs them
    // before the not-found reply.
    reply           <- optDoc match {
      case Some(doc) => RuntimeHTML.buildPage(includes, doc, group, groupUrlPrefix = "groupUrlPrefix",
        piList, groupPiList, groupMap, optTemplateDoc).map { html =>
        val res = GravityResponse.html(substitute(lang, HTMLBuilder2(html), buildSubstitionMap))
        withCSPHeader(doc, res)
      }
      case None      => NotFoundResponseT(s"Page not found") //TODO i18n
    }
  } yield reply

  def withCSPHeader(doc: org.mongodb.scala.bson.collection.immutable.Document, res: GravityResponse): GravityResponse = {
    // A page chooses its CSP by name in its "csp" field, and pages without that field get "full".
    val csp = doc.get[BsonString]("csp").map(_.getValue).getOrElse("full")
    withCSPHeader(csp, res)
  }

  def withCSPHeader(csp: String, res: GravityResponse): GravityResponse = {
    // A name that is not a key in CSPMap leaves the response without any CSP header rather than
    // failing.
    val cspHeaderOpt = ContentSecurityPolicy.CSPMap.get(csp)
    cspHeaderOpt.map(res.withHeader(_)).getOrElse(res)
  }

  def buildTemplate(user: User, lang: Language, includes: Includes,
                    templateId: String, csp: String): Task[GravityResponse] = for {
    // Unlike pages, the template route takes its CSP name from the request parameter, not from the
    // stored document.
    optDoc          <- rc.loadTemplateDoc(user, Some(templateId))
    piList          <- rc.loadPageInfoList(user)
    reply           <- optDoc match {
      case Some(doc) => RuntimeHTML.buildTemplate(includes, doc, piList).map { html =>
        val res = GravityResponse.html(substitute(lang, HTMLBuilder2(html), buildSubstitionMap))
        withCSPHeader(csp, res)
      }
      case None => NotFoundResponseT(s"Template not found") //TODO i18n
    }
  } yield reply

  /**
   * Being a def, the map is built afresh for each render. Its keys are the placeholders
   * DynamicTemplate replaces in substitute.
   */
  def buildSubstitionMap: Map[String, String] = Map(
    // TODO properly resolve elx-base for diff URL levels
    "elx-base" -> "../..",
    "elx-url-prefix" -> Util.fixURLSlashes("cms-runtime") // TODO make this configurable via a property
  )

  /**
   * Map keys are replaced first through DynamicTemplate, then the two literal language tokens. The
   * language value is itself the replacement text, and its direction comes from I18N.getDir.
   */
  def substitute(lang: Language, text: String, map: Map[String, String]): String = {
    val dir = I18N.getDir(lang)

    com.alvator.arch.param.DynamicTemplate(text).
      substitute(map.asJava).
      replace("@ELX_CMS_I18N_LANG@"     , lang).
      replace("@ELX_CMS_I18N_DIR@"      , dir)
  }

  /**
   * Returns a lookup built from the shared code loader, the user and the request. It is handed to
   * the JS builders so they can resolve named parameters when generating script.
   */
  def getParams(user: User, req: GravityRequest): PartialFunction[String, String] =
    RouteHelper.lookup(codeLoader, user, req)
}
