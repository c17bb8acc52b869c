package ambience.module

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.webserver.{Avatar, CodeLoader, I18N, WebReply}
import monix.eval.Task

import UserDB.User

/**
 * What module routes share: the signed-in user (`withUser`), the user holding the module's
 * privilege `mod-<id>` (`withModUser`), and the module's index page `<id>/_index.html` from the
 * web files (the shared `_index.html` where the module has none), filled by `lookup`.
 */
object RouteHelper extends LoggingHelper2 {
  lazy val projectConfig: ProjectConfig      = Elixir.get[ProjectConfig]
  lazy val oAuth2Client: CustomOAuth2Client  = Elixir.get[CustomOAuth2Client]
  lazy val webReply: WebReply                = Elixir.get[WebReply]
  lazy val avatar: Avatar                    = new Avatar(projectConfig)

  def modPrivilege(id: String): String = s"mod-$id"

  def withUser(fn: User => Handler): Handler = oAuth2Client.approveWithUser(fn)

  def withOptUser(fn: Option[User] => Handler): Handler = oAuth2Client.optAuthenticated(fn)

  /** A signed-in user without the module's privilege gets 404, as if the module were not there. */
  def withModUser(id: String, fn: User => Handler): Handler = withUser { user =>
    if (user.privileges.contains(modPrivilege(id))) fn(user)
    else {
      log.info(s"User ${user.name} does not have privilege ${modPrivilege(id)}")
      NotFoundHandler
    }
  }

  /** `withModUser(id) { user => ... }`. */
  def withModUser(id: String): (User => Handler) => Handler = fn => withModUser(id, fn)

  /** The i18n bundles (`${i18n:a,b}`) and the user's parameters for a page or script. */
  def lookup(loader: CodeLoader, user: User, request: GravityRequest): PartialFunction[String, String] = {
    val language = I18N.getAcceptLanguage(request)
    // a page below the module root (/<id>/<x>/index.html) loads the client script from the root
    val clientjs: PartialFunction[String, String] =
      { case "clientjs" => "../" * (request.path.segments.size - 2).max(0) + loader.CodeName }
    clientjs orElse I18N.lookup(language) orElse ElxParameters.lookup(projectConfig, user, avatar, loader, language)
  }

  /** `lookup(loader, user)(request)`. */
  def lookup(loader: CodeLoader, user: User): GravityRequest => PartialFunction[String, String] =
    request => lookup(loader, user, request)

  /** `lookup(loader, user) { pf => handler }`: the handler built from the request's lookup. */
  def lookup(loader: CodeLoader, user: User)(fn: PartialFunction[String, String] => Handler): Handler =
    request => fn(lookup(loader, user, request))(request)

  /** `lookup(loader)(user)(request)`. */
  def lookup(loader: CodeLoader): User => GravityRequest => PartialFunction[String, String] =
    user => request => lookup(loader, user, request)

  /** The fallback for keys nothing else fills: logged, and filled with nothing. */
  val notFound: PartialFunction[String, String] = { case key =>
    log.warn(s"No value for $${$key}")
    ""
  }

  /** The module's own `<id>/_index.html`, else the shared `_index.html` with `${moduleId}`. */
  def buildIndexHtml(id: String, lookup: PartialFunction[String, String]): Handler = request =>
    Task {
      val language = I18N.getAcceptLanguage(request)
      (webReply.buildHtml(s"$id/_index.html", language, lookup) orElse
        webReply.buildHtml("_index.html", language, Map("moduleId" -> id) orElse lookup))
        .map(GravityResponse.html)
        .getOrElse(NotFoundResponse)
    }

  def buildIndexHtml(loader: CodeLoader, id: String, user: User): Handler = request =>
    buildIndexHtml(id, lookup(loader, user, request))(request)

  /** `buildIndexHtml(loader, id)(user)`. */
  def buildIndexHtml(loader: CodeLoader, id: String): User => Handler =
    user => buildIndexHtml(loader, id, user)

  /** `extras` win over the common values. */
  def buildIndexHtml(loader: CodeLoader, id: String, extras: PartialFunction[String, String], user: User): Handler = request =>
    buildIndexHtml(id, extras orElse lookup(loader, user, request))(request)

  /** `buildIndexHtml(loader, id, extras)(user)`. */
  def buildIndexHtml(loader: CodeLoader, id: String, extras: PartialFunction[String, String]): User => Handler =
    user => buildIndexHtml(loader, id, extras, user)
}
