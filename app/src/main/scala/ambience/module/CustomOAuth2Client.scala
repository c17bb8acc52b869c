package ambience.module

import java.net.URLEncoder

import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}

import UserDB.User

/**
 * The sign-in check of every module. The session cookie (`ambience.oauth2.cookie-name`) holds
 * Base64 JSON `SessionData`; its session must be recorded by the sign-in service in the admin
 * `Sessions` collection (`_id` = session id, `userId`, `expires`), not expired, and its user
 * enabled. Without such a session a page request is redirected to the sign-in page
 * (`ambience.oauth2.sign-in-url`, with the page as `target`) and any other request gets 401.
 */
class CustomOAuth2Client(projectConfig: ProjectConfig) extends LoggingHelper2 {
  import CustomOAuth2Client._

  lazy val CookieName: String = projectConfig.pc.getString("oauth2.cookie-name")
  lazy val SignInURL: String  = projectConfig.pc.getString("oauth2.sign-in-url")

  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val clock: Clock   = Elixir.get[Clock]
  lazy val sessionsT: Task[CodexCollection] = Elixir.get[CodexDB].getAdminCodexCollection(SessionsCollection)

  def approveWithUser(fn: User => Handler): Handler = request =>
    authenticate(request).flatMap {
      case Some(user) => fn(user)(request)
      case None       => Task.now(refuse(request))
    }

  def optAuthenticated(fn: Option[User] => Handler): Handler = request =>
    authenticate(request).flatMap(optUser => fn(optUser)(request))

  /** The enabled user of the request's valid session. */
  def authenticate(request: GravityRequest): Task[Option[User]] =
    request.cookies.get(CookieName).map(_.value) match {
      case None => Task.now(None)
      case Some(cookie) =>
        SessionDataDecoder(cookie) match {
          case Left(ex) =>
            log.info(s"Request[${request.id.value}] $ex")
            Task.now(None)
          case Right(sd) =>
            sessionUserId(sd).flatMap {
              case Some(userId) => UserDB.filterEnabled(userDB.getUserById(userId))
              case None         => Task.now(None)
            }
        }
    }

  def sessionUserId(sd: SessionData): Task[Option[String]] =
    for {
      cltn <- sessionsT
      doc  <- cltn.findO(CodexFilter.Eq("_id", BsonString(sd.sessionId))).firstOptionL
    } yield for {
      d       <- doc
      expires <- d.get[BsonDateTime]("expires") if expires.getValue > clock.now()
      userId  <- d.get[BsonString]("userId")
    } yield userId.getValue

  def refuse(request: GravityRequest): GravityResponse =
    if (CoreRoute.isHtml(request))
      TempRedirectResponse(s"$SignInURL?target=${URLEncoder.encode("/" + request.path.toString, "UTF-8")}")
    else UnauthorizedResponse
}

object CustomOAuth2Client {
  val SessionsCollection = "Sessions"

  /** What the session cookie carries. */
  final case class SessionData(sessionId: String)
}
