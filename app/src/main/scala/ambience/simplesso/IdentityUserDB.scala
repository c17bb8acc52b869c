/*
 * Checks sign-in credentials against the platform's own identities by handing them to an
 * SSOLoginHandler. On success the handler's user id becomes the record's subject, and the user's
 * email and changePassword flag come from a second lookup. Any refusal is logged and turned into
 * None.
 */
package ambience.simplesso

import ambience.simplesso.IdentityModel.LoginRequest
import ambience.simplesso.identity.SSOLoginHandler
import ambience.simplesso.server.UserDB
import ambience.simplesso.server.ServerModel.{Email, Json, Password, Sub, Totp, UserRecord, Username}
import com.alvator.api.AuditAPI
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import monix.eval.Task

/**
 * The platform's own identities: sign-in goes through identity.Login (disabled users, lockout,
 * password, TOTP).
 */
class IdentityUserDB extends UserDB with LoggingHelper2 {
  /**
   * Lazy, so the clock and audit appender are looked up in Elixir at the first sign-in, not when
   * the object is built.
   */
  lazy val loginHandler: SSOLoginHandler = new SSOLoginHandler(Elixir.get[Clock], Elixir.get[AuditAPI.AuditAppender])

  def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]] =
    loginHandler.login(LoginRequest(name.value, password.value, totp.value)).flatMap {
      case Left(error) =>
        // The reason is logged; the password is not part of the message.
        log.info(s"Login of $name refused: $error")
        Task.now(None)
      case Right(uid) =>
        // When no extras are found for the user id, the sign-in is refused even though the login
        // itself succeeded.
        loginHandler.lookupExtras(uid).map(_.map { extras =>
          // The changePassword flag travels as JSON text, which ServerHandler.signIn parses back
          // into the session.
          UserRecord(Sub(uid.hex), name, Email(extras.email), fakeUser = false,
            Json(s"""{"changePassword":${extras.changePassword}}"""))
        })
    }
}
