/*
 * Supplies default content extensions: CSS that reveals page classes matching a signed-in user's
 * privileges, an empty script, and the request path passed through unchanged.
 */
package ambience
package cms.management

import com.alvator.gravity.{Gravity, GravityResponse}

import monix.eval.Task

class DefaultHttpResponseHandler extends HttpResponseHandler{
  import HttpResponseHandler._
  override def cssContent(cxt: Context): Task[CSSContent] = {
    val buf = new StringBuffer()
    cxt.userOpt match {
      case Some(user) =>
        user.privileges filter (_.startsWith("page-")) foreach { p =>
          // A privilege "page-edit" yields ".page-edit{ display: block;}" on its own line; without
          // a user the CSS is empty.
          buf append("\n." + p + "{ display: block;}")
        }
      case None =>
    }
    Task.now(CSSContent(buf.toString))
  }

  override def scriptContent(cxt: Context): Task[ScriptContent] =
    Task.now(ScriptContent())

  override def handlePath(cxt: Context): Task[Either[GravityResponse, Gravity.Path]] =
    Task.now(Right(cxt.path))
}
