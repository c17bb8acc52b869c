/*
 * Serves the sign-in page and form, keeps sessions and issues the cookie naming them, and answers
 * the OpenID Connect endpoints. A sign-in must pass the configured UserDB and must also name an
 * enabled platform user before a Session is stored in serverState. authorize then stores a one-use
 * AuthCode tied to that session. token consumes the code and stores an access token that expires
 * with the session. userinfo follows the token back to the session. Every lookup passes
 * clock.now(), so expired sessions, codes and tokens are never returned.
 */
package ambience.simplesso.server

import java.net.URLEncoder
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64

import ambience.module.CustomOAuth2Client.SessionData
import ambience.module.{SessionDataDecoder, UserDB => PlatformUserDB}
import ambience.simplesso.SimpleSSOModule
import ambience.simplesso.oidc.{IdToken, OIDC}
import ambience.simplesso.server.ServerModel._
import ambience.sso.client.ClientModel.LocalInfo
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityCookie, GravityRequest, GravityResponse}
import com.alvator.webserver.I18N
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.{Json => CJson}
import monix.eval.Task

/**
 * The sign-in server: the sign-in page and form, the session cookie (`cookieName`, Base64 JSON
 * SessionData as ambience.module.SessionDataDecoder reads it) and the OpenID Connect endpoints
 * for registered clients (authorize, token, userinfo, jwks).
 */
class ServerHandler(module: SimpleSSOModule, sconfig: ServerConfig, userdb: UserDB, clientdb: ClientDB,
                    serverState: SSOServerState) extends LoggingHelper2 {

  lazy val clock: Clock                    = Elixir.get[Clock]
  lazy val platformUsers: PlatformUserDB   = Elixir.get[PlatformUserDB]
  /**
   * One SecureRandom is shared by all ids made by newId.
   */
  private val random                       = new SecureRandom()

  val LoginTemplate = "sso/_login.html"

  /** The groups a user belongs to; none unless a user database supplies them. */
  def getGroupsT(name: String): Task[List[String]] = Task.now(Nil)

  /**
   * 24 random bytes encode to 32 URL-safe Base64 characters without padding, usable in cookies and
   * query strings unescaped.
   */
  def newId(): String = {
    val bytes = new Array[Byte](24)
    random.nextBytes(bytes)
    Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
  }

  // ---- session cookie

  def sessionCookie(session: Session): GravityCookie = {
    // The cookie holds only the session id; maxAge is in seconds, so a sessionLength of 3600000 ms
    // gives 3600.
    val value = Base64.getEncoder.encodeToString(SessionData(session.id).asJson.noSpaces.getBytes("UTF-8"))
    // Lax, so an application that sends the user to `authorize` finds them signed in
    GravityCookie(sconfig.cookieName, value, maxAge = Some(sconfig.sessionLength / 1000), secure = sconfig.isHttps,
      extension = Some("SameSite=Lax"))
  }

  /**
   * A maxAge of 0 tells the browser to drop the cookie at once.
   */
  def clearedCookie: GravityCookie = GravityCookie(sconfig.cookieName, "", maxAge = Some(0L), secure = sconfig.isHttps)

  def sessionId(request: GravityRequest): Option[String] =
    // A cookie that does not decode gives None, as if no cookie were sent.
    request.cookies.get(sconfig.cookieName).flatMap(c => SessionDataDecoder(c.value).toOption).map(_.sessionId)

  def sessionOf(request: GravityRequest): Task[Option[Session]] = sessionId(request) match {
    case Some(id) => serverState.getSession(id, clock.now())
    case None     => Task.now(None)
  }

  // ---- sign-in

  /** Only a path on this server is followed after sign-in, anything else goes to the start page. */
  def safeTarget(target: Option[String]): String =
    target.filter(t => t.startsWith("/") && !t.startsWith("//") && !t.startsWith("/\\")).getOrElse("/")

  def escape(s: String): String =
    // For example, a<"b" becomes a&lt;&quot;b&quot;.
    s.flatMap {
      case '<'  => "&lt;"
      case '>'  => "&gt;"
      case '&'  => "&amp;"
      case '"'  => "&quot;"
      case '\'' => "&#39;"
      case ch   => ch.toString
    }

  /** The sign-in page (web file sso/_login.html) with the page to go to after and the error, if any. */
  def loginPage(request: GravityRequest, error: String): Option[String] = {
    // Both values are escaped before they are put into the HTML template.
    val values = Map("target" -> escape(safeTarget(request.parameter("target"))), "error" -> escape(error))
    module.webReply.buildHtml(LoginTemplate, I18N.getAcceptLanguage(request), values)
  }

  val loginForm: Handler = request => Task.now(loginPage(request, "").map(GravityResponse.html).getOrElse(NotFoundResponse))

  /** The user database checks the credentials; the user must also be an enabled platform user. */
  def signIn(name: Username, password: Password, totp: Totp): Task[Option[Session]] =
    // The two checks run in order; failing either gives None, and no session is stored.
    userdb.matches(name, password, totp).flatMap {
      case None => Task.now(None)
      case Some(record) =>
        PlatformUserDB.filterEnabled(platformUsers.getUserByName(record.username.value)).flatMap {
          case None =>
            log.info(s"${record.username} is not an enabled platform user")
            Task.now(None)
          case Some(user) =>
            // The flag comes from the record's JSON text; text that does not parse, or lacks the
            // key, as SimpleUserDB's "{}" does, gives false.
            val changePassword = io.circe.parser.parse(record.json.value).toOption
              .flatMap(_.hcursor.get[Boolean]("changePassword").toOption).getOrElse(false)
            val info    = UserInfo(record.sub.value, record.username.value, record.email.value, changePassword)
            // The session expires sessionLength ms after sign-in; userId is the platform user's
            // id, not the record's subject.
            val session = Session(newId(), user.id, info, clock.now() + sconfig.sessionLength)
            serverState.putSession(session).map(_ => Some(session))
        }
    }

  val login: Handler = request => {
    // The name is trimmed; the password is passed on exactly as typed.
    val name     = Username(request.parameter("username").getOrElse("").trim)
    val password = Password(request.parameter("password").getOrElse(""))
    val totp     = Totp(request.parameter("totp").getOrElse(""))
    signIn(name, password, totp).map {
      case Some(session) =>
        log.info(s"$name signed in")
        GravityResponse(Status.SeeOther, Headers(Header.Location(safeTarget(request.parameter("target")))))
          .withHeader(sessionCookie(session).asSetCookieHeader)
      case None =>
        // The same message is shown whichever check failed.
        val error = "Sign-in failed"
        loginPage(request, error).map(GravityResponse.html(_).copy(status = Status.Unauthorized))
          .getOrElse(UnauthorizedResponse(error))
    }
  }

  // ---- in-process clients

  def localInfo(sessionId: String): Task[Option[LocalInfo]] =
    serverState.getSession(sessionId, clock.now()).flatMap {
      case None => Task.now(None)
      case Some(s) =>
        // Groups are looked up when asked, so the answer follows getGroupsT rather than the state
        // at sign-in.
        getGroupsT(s.info.username).map { groups =>
          Some(LocalInfo(s.id, s.userId, s.info.username, s.info.email, s.info.changePassword, groups, s.expires))
        }
    }

  // ---- OpenID Connect

  def redirectTo(uri: String, params: (String, String)*): GravityResponse = {
    // Only the values are URL-encoded. For example, "cb?x=1" with code "a b" gives
    // "cb?x=1&code=a+b".
    val query = params.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    GravityResponse(Status.SeeOther, Headers(Header.Location(uri + (if (uri.contains("?")) "&" else "?") + query)))
  }

  /** A signed-in user gets a code for the client; anyone else signs in first and comes back here. */
  val authorize: Handler = request => {
    val clientId    = request.parameter("client_id").getOrElse("")
    val redirectUri = request.parameter("redirect_uri").getOrElse("")
    clientdb.get(clientId).flatMap {
      // The redirect URI must equal one registered for the client exactly, and only the code
      // response type is accepted.
      case Some(client) if client.redirectUris.contains(redirectUri) && request.parameter("response_type").contains("code") =>
        sessionOf(request).flatMap {
          case Some(session) =>
            // The code expires maxLoginDelay ms after it is issued and keeps the session id that
            // token needs later.
            val code = AuthCode(newId(), clientId, redirectUri, session.id, clock.now() + sconfig.maxLoginDelay)
            serverState.putCode(code).map { _ =>
              redirectTo(redirectUri, (("code" -> code.code) :: request.parameter("state").map("state" -> _).toList): _*)
            }
          case None =>
            // The original authorize request is rebuilt as the target, so after sign-in the user
            // returns here and gets a code.
            val back = "/" + request.path.toString + "?" + request.queryString
            Task.now(redirectTo("login", "target" -> back))
        }
      case _ => BadRequestResponseT("Unknown client or redirect_uri")
    }
  }

  def clientAccepted(client: ClientInfo, secret: String): Boolean =
    // The comparison's running time does not depend on where the bytes first differ.
    MessageDigest.isEqual(client.secret.getBytes("UTF-8"), secret.getBytes("UTF-8"))

  /** Exchanges an authorization code for an access token and an ID token. */
  val token: Handler = request => {
    val clientId = request.parameter("client_id").getOrElse("")
    val secret   = request.parameter("client_secret").getOrElse("")
    val now      = clock.now()
    clientdb.get(clientId).flatMap {
      case Some(client) if clientAccepted(client, secret) && request.parameter("grant_type").contains("authorization_code") =>
        // takeCode removes the code before the client and redirect_uri are compared, so even a
        // mismatched request uses the code up.
        serverState.takeCode(request.parameter("code").getOrElse(""), now).flatMap {
          case Some(code) if code.clientId == clientId && request.parameter("redirect_uri").contains(code.redirectUri) =>
            serverState.getSession(code.sessionId, now).flatMap {
              case Some(session) =>
                val access = AccessToken(newId())
                for {
                  // The token expires with the session. expires_in counts whole seconds left, for
                  // example 90500 ms left gives 90.
                  _      <- serverState.putToken(access, session.id, session.expires)
                  groups <- getGroupsT(session.info.username)
                } yield GravityResponse.compactJson(CJson.obj(
                  "access_token" -> CJson.fromString(access.token),
                  "token_type"   -> CJson.fromString("Bearer"),
                  "expires_in"   -> CJson.fromLong((session.expires - now) / 1000),
                  "id_token"     -> CJson.fromString(IdToken.build(client, access, session.info, groups).value)
                ))
              case None => BadRequestResponseT("invalid_grant")
            }
          case _ => BadRequestResponseT("invalid_grant")
        }
      case _ => UnauthorizedResponseT("invalid_client")
    }
  }

  val userInfo: Handler = request =>
    // The header must begin with "Bearer "; the 7 characters of that prefix are dropped and the
    // rest trimmed.
    request.headers.get("Authorization").filter(_.startsWith("Bearer ")).map(h => AccessToken(h.drop(7).trim)) match {
      case None => UnauthorizedResponseT
      case Some(access) =>
        val now = clock.now()
        serverState.getTokenSession(access, now).flatMap {
          case None => UnauthorizedResponseT
          case Some(id) =>
            serverState.getSession(id, now).flatMap {
              case None => UnauthorizedResponseT
              case Some(session) =>
                getGroupsT(session.info.username).map { groups =>
                  GravityResponse.compactJson(
                    CJson.obj("sub" -> CJson.fromString(session.info.sub)).deepMerge(IdToken.buildContent(session.info, groups)))
                }
            }
        }
    }

  /**
   * The key set is served as it is, for clients to check ID token signatures.
   */
  val jwks: Handler = _ => Task.now(GravityResponse.json(OIDC.JWKS))
}
