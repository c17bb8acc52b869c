/*
 * Generates one page's JavaScript file as a zip item named "<urlPageName>.js". The script creates
 * an elx object and holds @...@ placeholder tokens for parameters, i18n data, the HTML template
 * path and custom script. It embeds the escaped page name and the ".html" path, then adds an init
 * call and the root item's on-load scripts.
 */
package ambience.cms.management.snapshots

import ambience.cms.{Lenses, Page}
import ambience.cms.management.pages.MergedPageSystemInfo
import ambience.cms.management.ZipItem
import ambience.cms.management.Util.applyLeftPadding
import com.alvator.arch.LoggingHelper2

import java.nio.charset.StandardCharsets.UTF_8

object PageJSHelper extends LoggingHelper2:

  def build(info: MergedPageSystemInfo): ZipItem =
    val pageName = info.pageInfo.urlPageName
    val name     = s"$pageName.js"
    // The template opens with a newline, so the final trim drops it and the blank first line.
    val content  = s"""
         |elx = {};
         |${elxParams()}
         |${elxI18N()}
         |${elxCMS(info.pageInfo)}
         |${elxCMSi18n()}
         |  ${run()}
         |  ${onLoad(info)}
         |  ${elxCmsCustom()}
         |""".stripMargin.trim
    val bytes    = content.getBytes(UTF_8)
    ZipItem(name, bytes)

  def elxParams(): String = "@ELX_PARAMS@"

  def elxI18N(): String = "@ELX_I18N@"

  def elxCMS(page: Page): String =
    s"""
      |elx.cms = {
      |  "page" : {
      |    "name" : "${jsString(page.name)}",
      |    "path" : "${page.urlPageName}.html"
      |  },
      |  "isRuntime" : true,
      |  "htmlTemplatePath" : "@ELX_CMS_HTML_TEMPLATE_PATH@",
      |  "asPublic" : false
      |};
      |""".stripMargin.trim

  private def jsString(s: String): String =
    s.flatMap {
      case '"'  => "\\\""
      case '\\' => "\\\\"
      case '\n' => "\\n"
      case '\r' => "\\r"
      case c if c < ' ' || c.toInt == 0x2028 || c.toInt == 0x2029 => "\\" + "u%04x".format(c.toInt)
      case c    => c.toString
    }

  def elxCMSi18n(): String = "elx.cms.i18n = @ELX_CMS_I18N@;"

  def run(): String = applyLeftPadding("$(function(){ElxCMS.init();});")

  def onLoad(info: MergedPageSystemInfo): String =
    applyLeftPadding(
      info.pageSystem.root
        .map { r =>
          val tJs = Lenses.OnLoadScript.getOption(r.json).getOrElse("").trim
          val pJs = Lenses.OnLoadScript2.getOption(r.json).getOrElse("").trim
          // The OnLoadScript text goes first and OnLoadScript2 second, joined by a newline. The
          // trim drops that newline when either one is empty, and with no root item the result is
          // "".
          if (tJs.isEmpty && pJs.isEmpty) "" else s"$tJs\n$pJs".trim
        }
        .getOrElse("")
    )

  def elxCmsCustom(): String = "@ELX_CMS_SCRIPT_CUSTOM@"
