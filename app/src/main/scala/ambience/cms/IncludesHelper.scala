/*
 * Renders a preview fragment template, collects its href and src URLs, keeps those matching the
 * allow lists and wraps them as include records, whose getPath prepends a URL prefix placeholder
 * to resource paths.
 */
package ambience
package cms

import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.DefaultCodeLoader
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.WebReply
import designer.Util

trait IncludesHelper extends LoggingHelper2 {
  def codeLoader: DefaultCodeLoader
  def extractIncludes(webReply: WebReply, language: Language): IncludesHelper.Includes = {
    import IncludesHelper._

    // Substring match anywhere in the URL, not a prefix check, so "x/lib/jquery-1.js" also passes.
    def contains(test: String, allowedPrefixes: List[String]): Boolean = allowedPrefixes.exists(x => test contains x)

    webReply.buildHtml("cms-designer/_preview-fragment.html", language, Map("clientjs" -> codeLoader.CodeName)).map { s =>
      Includes(
        Util.findHREF(s).filter(x => contains(x, allowedCSS)).map(x => CSSInclude(x)).distinct,
        Util.findSRC(s).filter(x => contains(x, allowedJS)).map(
          x => JSInclude(x, isResource = false, isHead = !x.contains("/client-"))).distinct
      )
    }.getOrElse(Includes()) // no fragment rendered: nothing to include
  }
}

object IncludesHelper {

  private val allowedCSS = List("style/font-awesome-") ++ CSS.allNoIframe
  private val allowedJS = List("lib/jquery-", "lib/dom-purify-", "cms-designer/js/client-")

  sealed trait Include {
    def path: String
    def isResource: Boolean
    def isHead: Boolean
    def getPath: String =
      // The "${...}" text is a plain literal with no s interpolator, so it stays in the string as
      // written.
      if(isResource) {
        "${elx-url-prefix}/" + path
      } else {
        path
      }
  }
  /**
   * extractIncludes keeps the default isResource = true here, so CSS paths get the prefix.
   */
  final case class CSSInclude(path: String, isResource: Boolean = true, isHead: Boolean = true) extends Include
  final case class JSInclude(path: String, isResource: Boolean = true, isHead: Boolean = true) extends Include

  final case class Includes(css: List[CSSInclude] = List.empty, js: List[JSInclude] = List.empty)
}
