package ambience.framework

import com.alvator.gravity.GravityResponse

/** A page built from a template (`webReply.buildHtml`) sent as HTML. */
object HtmlResponseBuilder {
  def apply(html: String): GravityResponse = GravityResponse.html(html)
}
