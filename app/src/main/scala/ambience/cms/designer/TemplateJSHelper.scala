/*
 * Builds a browser script that creates a global elx object, fills it from request parameters,
 * translations and CMS settings, then starts either the CMS runtime or the code runner and
 * attaches the template's load handler. The script is wrapped in a task as a javascript response.
 */
package ambience.cms.designer

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

object TemplateJSHelper extends LoggingHelper2 {
  import PageUtil._

  type PageTask[A] = Task[A]
  type GravityTask = PageTask[GravityResponse]

  def build(user: User, isRuntime: Boolean, id: String,
            templateJson: Json, params: PartialFunction[String, String]): GravityTask = {
    // elx = {} must come first because each later fragment assigns properties on it; elx.cms.i18n
    // needs elx.cms already set.
    val js = s"""
         |  elx = {};
         |  ${elxParams(params)}
         |  ${elxI18N(params)}
         |  ${elxCMS(isRuntime, id)}
         |  ${elxCMSi18n}
         |  
         |  ${run(isRuntime)}
         |
         |  ${onLoad(id, templateJson)}
         |
         |""".stripMargin.trim
    Task(GravityResponse.javascript(js))
  }

  def run(isRuntime: Boolean): String = if (isRuntime) {
    // $$ emits a literal $, producing $(function(){...}).
    s"$$(function(){ElxCMS.init();});"
  } else {
    s"$$(function() {CodeRunner.run();});"
  }

  def elxCMS(isRuntime: Boolean, elxCMSPath: String): String = {
    // Json.fromString quotes and escapes the path, so quotes in the id cannot break the object
    // literal.
    val htmlTemplatePath = Json.fromString(s"cms-designer/html-template/template/$elxCMSPath").noSpaces
    s"""
      |elx.cms = {
      |  "page" : {
      |    "name" : "",
      |    "path" : ""
      |  },
      |  "isRuntime" : $isRuntime,
      |  "htmlTemplatePath" : $htmlTemplatePath,
      |  "asPublic" : false
      |};
      |""".stripMargin.trim
  }

  def elxCMSi18n: String = s"elx.cms.i18n = {};"
}
