/*
 * Builds the JavaScript that boots a CMS page and returns it as a Gravity response. build fills an
 * elx object with params, i18n text and page metadata, then adds the startup call and the onLoad
 * blocks. When the page names a template, that template is loaded first and its onLoad code comes
 * before the page's.
 */
package ambience.cms.designer

import ambience.api.I18NAPI
import ambience.cms.Lenses._
import ambience.cms.designer.db.TemplateDesignerCodex
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse}
import monix.eval.Task

object PageJSHelper extends LoggingHelper2 {
  import PageUtil._

  def build(user: User, isRuntime: Boolean, id: String, pageJson: io.circe.Json, i18nResult: I18NAPI.Result,
            pageI18NPropertyList: List[String], params: PartialFunction[String, String]): Task[GravityResponse] = {
    // A missing or empty template name skips the load. A failed load is logged and answered with a
    // not-found response instead of a script.
    Template getOption pageJson match {
      case Some(name) if name.nonEmpty =>
        TemplateDesignerCodex.loadByName(user, name) map {
          case Left(value) =>
            log.error(value)
            Gravity.NotFoundResponse(value)

          case Right(templateJson) =>
            val js =
              s"""
                 |  elx = {};
                 |  ${elxParams(params)}
                 |  ${elxI18N(params)}
                 |  ${elxCMS(id, isRuntime, pageJson)}
                 |  ${elxCMSi18n(i18nResult, pageI18NPropertyList)}
                 |  ${run(isRuntime)}
                 |
                 |  ${onLoad(id, templateJson)}
                 |
                 |  ${onLoad(id, pageJson)}
                 |
                 |""".stripMargin.trim
            GravityResponse.javascript(js)
        }
      case _ =>
        val js =
          s"""
             |  elx = {};
             |  ${elxParams(params)}
             |  ${elxI18N(params)}
             |  ${elxCMS(id, isRuntime, pageJson)}
             |  ${elxCMSi18n(i18nResult, pageI18NPropertyList)}
             |  
             |  ${run(isRuntime)}
             |
             |  ${onLoad(id, pageJson)}
             |""".stripMargin.trim
        Task(GravityResponse.javascript(js))
    }
  }

  /**
   * Runtime pages call ElxCMS.init and designer pages call CodeRunner.run, each on jQuery document
   * ready.
   */
  def run(isRuntime: Boolean): String =
    if (isRuntime) "$(function(){ElxCMS.init();});" else "$(function() {CodeRunner.run();});"

  /**
   * A missing name or URL page name becomes an empty string, so in that case the path is just
   * .html.
   */
  def elxCMS(id: String, isRuntime: Boolean, json: io.circe.Json): String = {
    val name = Name getOption json getOrElse ""
    val path = UrlPageName getOption json getOrElse ""
    s"""
      |elx.cms = {
      |  "page" : {
      |    "name" : ${jsString(name)},
      |    "path" : ${jsString(s"$path.html")}
      |  },
      |  "isRuntime" : $isRuntime,
      |  "htmlTemplatePath" : ${jsString(s"cms-designer/html-template/page/$id")},
      |  "asPublic" : false
      |};
      |""".stripMargin.trim
  }

  /**
   * Encodes the text as a quoted, escaped JSON string so that it can be embedded as a JavaScript
   * literal.
   */
  private def jsString(s: String): String = io.circe.Json.fromString(s).noSpaces

  /**
   * Only keys named in pageI18NPropertyList are kept. For example, values {title: Hi, x: y} with
   * the list [title] give elx.cms.i18n = {"title" : "Hi"};. Empty values, or values with no listed
   * keys, give an empty object.
   */
  def elxCMSi18n(i18nResult: I18NAPI.Result, pageI18NPropertyList: List[String]): String =
    if (i18nResult.values.isEmpty) "elx.cms.i18n = {};"
    else
      i18nResult.values.view filterKeys pageI18NPropertyList.contains map {
        case (k, v) => s"""${jsString(s"$k")} : ${jsString(s"$v")}"""
      } mkString("elx.cms.i18n = {", ",", "};")
}
