package ambience.simplesso.server

import ambience.simplesso.SimpleSSOModule
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import monix.eval.Task

/** Signing out: the session is forgotten, its cookie cleared, and the sign-in page shown. */
class ResetHandler(module: SimpleSSOModule, serverState: SSOServerState, serverHandler: ServerHandler) {
  def apply: Handler = request =>
    serverHandler.sessionId(request).map(serverState.removeSession).getOrElse(Task.unit).map { _ =>
      GravityResponse(Status.SeeOther, Headers(Header.Location("login")))
        .withHeader(serverHandler.clearedCookie.asSetCookieHeader)
    }
}
