/*
 * Exposes one "current" route that looks up a user named in configuration and hands the request to
 * the banner module as that user; when no such user exists it logs a warning and answers
 * unauthorized.
 */
package ambience
package cms
package management

import module._

import com.alvator.arch.Elixir
import com.alvator.gravity.{Gravity, GravityRoute}; import Gravity._

import com.typesafe.config.Config

import monix.eval.Task

trait BannerRoute { self: CMSManagementModule =>

  lazy val bannerModule = Elixir.get[banner.BannerModule]

  /**
   * Read on first use, so a missing config key throws then rather than at startup.
   */
  lazy val bannerUser = Elixir.get[Config].getString("ambience.modules.cms-management.banner-user")

  lazy val bannerRoutes = {
    import GravityRoute._

      path("current", current()) ::
  Nil }

  def current(): Handler = req => getBannerUser flatMap {
    case Some(user) => bannerModule.current(user)(req)
    case None       => UnauthorizedResponseT
  }

  def getBannerUser: Task[Option[UserDB.User]] =
    userDB.getUserByName(bannerUser).memoize map { ret =>
      if (ret.isEmpty) { log.warn(s"No Banner User $bannerUser found") }
      ret
    }
}
