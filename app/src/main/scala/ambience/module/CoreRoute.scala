package ambience.module

import com.alvator.gravity.GravityRequest

/** Facts about requests shared by the core routes. */
object CoreRoute {
  /**
   * A request for a page: a path ending in .html or in a folder (no file extension in the last
   * segment), or one whose Accept header asks for text/html.
   */
  def isHtml(request: GravityRequest): Boolean = {
    val last = request.path.segments.lastOption.map(_.value).getOrElse("")
    last.endsWith(".html") || !last.contains('.') ||
      request.headers.get("Accept").exists(_.contains("text/html"))
  }
}
