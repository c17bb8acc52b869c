/*
 * Turns deployed CMS page content into HTML, CSS and JavaScript responses through a pluggable
 * handler whose implementation class is named in configuration. The companion loads and registers
 * one instance of that class, and holds the helpers that replace placeholders in the page text.
 * Each build method asks handlePath for either a path or an early response, fetches that path's
 * content in the request language, then fills in placeholders from the Context and the handler's
 * CSS or script extensions.
 */
package ambience
package cms.management

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.{ContentType, Gravity, GravityResponse}
import com.alvator.webserver.I18N

import monix.eval.Task

import scala.util.Try

import module.ProjectConfig
import module.UserDB.User
import tools.sso.SSOToken
import cms.PageName
import cms.designer.PageUtil
import cms.management.sites.SitesManager.Site
import com.alvator.gravity.GravityRequest
import com.alvator.webserver.WebReply
import com.alvator.webserver.I18N.Language
import io.circe.Json

object HttpResponseHandler extends LoggingHelper2{ 

  val CSS: Gravity.Header = ContentType("text/css", Some("utf-8")).asHeader

  lazy val pc: ProjectConfig = Elixir.get[ProjectConfig]

  lazy val clazz: String = pc.config.getString("ambience.modules.cms-management.httpResponseHandlerClass")

  /**
    * Loads the configured handler class and registers an instance of it.
    */
  def register(): Unit = {
    Try {
      // The class needs a public constructor that takes no arguments, since newInstance is called
      // with none. A missing class or a constructor needing arguments becomes a Left with the
      // exception text, which is only logged.
      val cls = Class.forName(clazz, true, Thread.currentThread().getContextClassLoader)
      val ctors = cls.getConstructors
      val paramTypes = ctors(0).getParameterTypes
      val ctor = cls.getConstructor(paramTypes: _*)
      ctor.newInstance().asInstanceOf[HttpResponseHandler]
    }.toEither.left.map(_.toString) match {
      case Left(msg) =>
        log.error(s"Unable to load CMSHttpResponseHandler '$clazz' $msg")
      case Right(instance) =>
        log.info(s"Registering CMSHttpResponseHandler '$clazz'")
        Elixir.registerInstance(instance)
    }
  }

  /**
   * Holds the per-request inputs shared by every handler method; params is partial, so the helpers
   * read it through lift and treat a missing key as absent.
   */
  case class Context(userOpt: Option[User], request: GravityRequest, language: Language, site: Site, path: Gravity.Path,
                     params: PartialFunction[String, String], i18nCategoryOpt: Option[String], pageI18nList: List[String],
                     pageCSPMap: Map[PageName, String], token: Option[SSOToken] = None)
  case class CSSContent(value: String = "")
  case class ScriptContent(value: String = "")

  type HtmlContent = String

  
  
  /**
   * Each replacer takes its value first so it can be partially applied and chained, and it
   * replaces every occurrence of its marker.
   */
  def setHTMLTemplatePath(path: String)(in: String): String =
    in.replace("@ELX_CMS_HTML_TEMPLATE_PATH@",path)

  def setCustomCSS(content: CSSContent)(in: String): String =
    in.replace("@ELX_CMS_CSS_CUSTOM@",content.value)

  def setCustomScript(content: ScriptContent)(in: String): String =
    in.replace("@ELX_CMS_SCRIPT_CUSTOM@", content.value)

  /**
   * Signed-in requests get the "elx-auth" marker; for anonymous ones the marker is erased.
   */
  def setAuth(isAuth: Boolean, in: String): String =
    in.replace("@ELX_CMS_AUTH@", if(isAuth) "elx-auth" else "")

  def setPageI18N(i18n: String)(in: String): String = in.replace("@ELX_CMS_I18N@", i18n)

  def setPageHTMLI18NAttributes(lang: String , in: String): String = {
    // Keys the language lacks become empty strings, so the markers are removed rather than left in
    // the page.
    val dir = I18N.lookup(lang).lift("i18n-dir").getOrElse("")
    val l = I18N.lookup(lang).lift("i18n-lang").getOrElse("")
    in.replace("@ELX_CMS_I18N_DIR@", dir).replace("@ELX_CMS_I18N_LANG@",l)
  }
  
  
  def setElxParams(elxParameters: PartialFunction[String, String])(in: String): String =  {
    // A value {"a":1} becomes the statement elx.parameters = {"a":1}; it is inserted as-is,
    // unquoted, and with no such parameter the marker is erased.
    val s = elxParameters.lift("elx-parameters").map(ps =>
      s"""elx.parameters = $ps;""").getOrElse("")
    in.replace("@ELX_PARAMS@",s)
  }

  def setElxI18N(elxParameters: PartialFunction[String, String])(in: String): String =  {
    log.info(s"elxParameters - ${elxParameters.lift("i18n:cms-site")}")
    val s = elxParameters.lift("i18n:cms-site").map(ps =>
      s"""elx.i18n = $ps;""").getOrElse("")
    in.replace("@ELX_I18N@",s)
  }

}

trait HttpResponseHandler {
  import HttpResponseHandler._

  // CSS extensions.

  def cssContent(cxt: Context): Task[CSSContent]

  // Script extensions.
  def scriptContent(cxt: Context): Task[ScriptContent]

  // content path
  def handlePath(cxt: Context): Task[Either[GravityResponse, Gravity.Path]]

  /**
   * The deployed page with its language, direction and sign-in marker filled in.
   */
  def buildHtmlResponse(webReply: WebReply, cxt: Context): Task[GravityResponse] =
    withContent(webReply, cxt) { content =>
      // The language attributes are filled first and the auth marker second; they replace separate
      // markers.
      Task.now(GravityResponse.html(setAuth(cxt.userOpt.isDefined, setPageHTMLI18NAttributes(cxt.language, content))))
    }

  def buildCSSResponse(webReply: WebReply, cxt: Context): Task[GravityResponse] =
    withContent(webReply, cxt) { content =>
      cssContent(cxt).map { css =>
        // Only the custom CSS marker is replaced, and the body is sent with the text/css utf-8
        // header.
        GravityResponse(headers = Gravity.Headers(CSS), body = com.alvator.arch.DataBytes(setCustomCSS(css)(content)))
      }
    }

  /**
   * The page script with the custom script, parameters, i18n and the page's translations filled in;
   * public sites load their HTML templates through the public route.
   */
  def buildJSResponse(webReply: WebReply, cxt: Context): Task[GravityResponse] =
    withContent(webReply, cxt) { content =>
      for {
        script       <- scriptContent(cxt)
        translations <- PageUtil.loadTranslations(cxt.language, cxt.i18nCategoryOpt.getOrElse(""))
      } yield {
        // Only translations whose key is in pageI18nList are kept. With keys title and save and a
        // list of [title], the result is {"title":"..."} as compact JSON.
        val pageI18N = Json.fromFields(translations.values.collect {
          case (k, v) if cxt.pageI18nList.contains(k) => k -> Json.fromString(v)
        }).noSpaces
        val steps =
          List(setCustomScript(script)(_),
               setElxParams(cxt.params)(_),
               setElxI18N(cxt.params)(_),
               setHTMLTemplatePath(if (cxt.site.isPublic) "cms/htpub" else "cms/htpri")(_),
               setPageI18N(pageI18N)(_))
        // The fold applies the steps left to right, so each one works on the previous result.
        GravityResponse.javascript(steps.foldLeft(content)((s, fn) => fn(s)))
      }
    }

  /**
   * An early response from handlePath is returned untouched; content missing for the path and
   * language gives the not-found response without calling fn.
   */
  private def withContent(webReply: WebReply, cxt: Context)(fn: String => Task[GravityResponse]): Task[GravityResponse] =
    handlePath(cxt).flatMap {
      case Left(response) => Task.now(response)
      case Right(path) =>
        webReply.content(path.toString, cxt.language) match {
          case Some(content) => fn(content)
          case None          => Gravity.NotFoundResponseT
        }
    }
}
