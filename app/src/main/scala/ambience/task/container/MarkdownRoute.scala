/*
 * Serves a POST route named to-html that converts a text body from GitHub-flavored Markdown to
 * HTML with Laika. Bodies starting with "<" are returned HTML-escaped, and all others are
 * transformed. apply hands each request to the route system.
 */
package ambience.task.container

import ambience.gravity.GravityHelper
import ambience.module.RouteHelper
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import laika.api.Transformer
import laika.format.{HTML, Markdown}
import laika.markdown.github.GitHubFlavor
import monix.eval.Task

object MarkdownRoute extends Handler {
  /**
   * Lazy, so the transformer is built on first use and then shared by every call.
   */
  lazy val MarkdownTransformer: Transformer =
    Transformer.from(Markdown).to(HTML).using(GitHubFlavor).build

  private def escapeHtml(s: String): String =
    s.flatMap {
      case '<' => "&lt;"
      case '>' => "&gt;"
      case '&' => "&amp;"
      case '"' => "&quot;"
      case '\'' => "&#39;"
      case c => c.toString
    }

  // Text that already looks like HTML is passed through unchanged.
  def toHtml(text: String): String =
    // Only the first character is checked, so leading whitespace before "<" sends the text through
    // the transformer.
    if (text.startsWith("<")) text
    else
      MarkdownTransformer.transform(text) match {
        case Right(value) => value
        // A failed transform returns the error inside a div instead of throwing.
        case Left(err) => s"<div class=\"markdown-error\">$err</div>"
      }

  // A posted body that already looks like HTML is sent back as escaped text, not as HTML.
  def toHtml(optUser: Option[User]): Handler =
    // This check runs first, so the route never reaches the pass-through branch of toHtml(String).
    GravityHelper.withTextBody(text => _ => Task.now(GravityResponse.html(
      if (text.startsWith("<")) escapeHtml(text) else toHtml(text))))

  val system: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path(Gravity.POST, "to-html", RouteHelper.withOptUser(toHtml)),
  ))

  override def apply(request: GravityRequest): Task[GravityResponse] = system(request)
}
