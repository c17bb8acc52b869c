/*
 * Builds one CSS string, with optional page CSS first and the template CSS after it, and wraps
 * PageUtil.css of that string in a lazily run Task.
 */
package ambience.cms.designer

import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

object TemplateStyleHelper extends LoggingHelper2 {

  def build(user: User, id: String, templateJson: Json, includePageCSS: Boolean = false): Task[GravityResponse] = {
    val style =
      s"""
         |${pageCSS(id, templateJson, includePageCSS)}
         |
         |${PageUtil.getCSS(id, templateJson)}
         |""".stripMargin
    Task(PageUtil.css(style))
  }

  def pageCSS(id: String, templateJson: Json, includePageCSS: Boolean): String =
    // When the flag is false, the empty string leaves only blank lines ahead of the template CSS.
    if (includePageCSS) PageUtil.getPageCSS(id, templateJson) else ""
}
