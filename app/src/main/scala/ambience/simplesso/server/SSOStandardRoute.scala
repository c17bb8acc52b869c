package ambience.simplesso.server

import ambience.module.ProjectConfig
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRoute, GravitySystem}

/**
 * The sign-in server's routes below its module: `login` (GET the page, POST the form), `logout`,
 * and the OpenID Connect endpoints `authorize`, `token`, `userinfo`, `jwks`.
 */
class SSOStandardRoute(projectConfig: ProjectConfig, cookieName: String, serverHandler: ServerHandler,
                       resetHandler: ResetHandler) {
  def apply: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path(GET, "login", serverHandler.loginForm),
    GravityRoute.path(POST, "login", serverHandler.login),
    GravityRoute.path("logout", resetHandler.apply),
    GravityRoute.path(GET, "authorize", serverHandler.authorize),
    GravityRoute.path(POST, "token", serverHandler.token),
    GravityRoute.path(GET, "userinfo", serverHandler.userInfo),
    GravityRoute.path(GET, "jwks", serverHandler.jwks)
  ))
}
