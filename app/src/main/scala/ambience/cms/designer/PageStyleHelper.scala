/*
 * Builds the CSS response for a page. If the page JSON names a template, it loads that template
 * and joins three parts in order: the optional per-item CSS, the template's root style, then the
 * page's root style. Otherwise it joins only the optional item CSS and the page's root style. Page
 * rules come after template rules, so in CSS a page rule of equal specificity wins.
 */
package ambience.cms.designer

import ambience.cms.Lenses.Template
import ambience.cms.designer.PageUtil.{css, getCSS, getPageCSS}
import ambience.cms.designer.db.TemplateDesignerCodex
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

object PageStyleHelper extends LoggingHelper2 {

  def build(user: User, id: String, pageJson: Json, includePageCSS: Boolean = false): Task[GravityResponse] = {
    Template.getOption(pageJson) match {
      // An empty template name is handled the same as having no template.
      case Some(name) if name.nonEmpty =>
        TemplateDesignerCodex.loadByName(user, name).map {
          // A failed template load is logged and returns a not-found response. It does not fall
          // back to the page-only CSS.
          case Left(value) =>
            log.error(value)
            com.alvator.gravity.Gravity.NotFoundResponse(value)
          case Right(templateJson) =>
            val style =
              s"""
              |${buildPageCSS(includePageCSS, id, pageJson, Some(templateJson))}
              |
              |${getCSS(id, templateJson)}
              |
              |${getCSS(id, pageJson)}
              |""".stripMargin
            css(style)
        }

      case _ => //No template attached
        val style =
          s"""
           |${buildPageCSS(includePageCSS, id, pageJson, None)}
           |
           |${getCSS(id, pageJson)}
           |""".stripMargin
        Task(css(style))
    }
  }

  /**
   * Returns "" unless includePageCSS is set. When a template is given, the template's item CSS
   * comes before the page's item CSS.
   */
  def buildPageCSS(includePageCSS: Boolean, id: String, pageJson: Json, templateJson: Option[Json]): String = {
    if (includePageCSS) {
      templateJson match {
        case Some(tJson) =>
          s"""
             |${getPageCSS(id, tJson)}
             |
             |${getPageCSS(id, pageJson)}
             |""".stripMargin
        case None =>
          s"""
             |${getPageCSS(id, pageJson)}
             |""".stripMargin

      }
    } else ""
  }

}
