/*
 * Authenticates a login request. run fetches the user's stored password record as a Task and turns
 * lookup errors into LoginError values. login then checks, in order, that the account is enabled,
 * not locked out, has the right password and has a valid TOTP code, auditing each failure.
 * Password and TOTP failures increment the stored failed-login count, and success records the
 * login and returns the user id.
 */
package ambience.simplesso.identity

import ambience.simplesso.IdentityModel.{LoginError, LoginRequest}
import ambience.simplesso.twofa.{SecretHandler, TOTPSecret}
import com.alvator.api.AuditAPI._
import com.alvator.arch.{Credentials, LoggingHelper2}
import com.alvator.identity.UserManagement
import monix.eval.Task

class Login(identityModule: SSOLoginHandler) extends LoggingHelper2 {
  import IdentityConfig._
  import IdentityDB.PasswordError._

  val CAM: ComponentAuditMessage = ComponentAuditMessage(Component("Identity", "Login"))

  def run(request: LoginRequest, existingAnonCreds: Option[Credentials]): Task[Either[LoginError, UserId]] = {
    // Callers may pass no credentials or only anonymous ones; anything else throws
    // IllegalArgumentException before the Task is built.
    require(existingAnonCreds.isEmpty || existingAnonCreds.exists(_.isAnon), existingAnonCreds)

    identityModule.users.getUserPassword(request.username) map {
      case Right(user) => login(user, request)
      case Left(NoSuchUser)        =>
        log.warn(s"No such user: ${request.username}")
        Left(LoginError.InvalidUser)
      case Left(UserLimitReached)  =>
        log.warn(s"User limit reached: ${request.username}")
        Left(LoginError.UserLimitReached)
    }
  }

  private def audit(msg: AuditMessage): Unit = identityModule.auditAppender.append(msg)

  private def login(user: UserPassword, request: LoginRequest): Either[LoginError, UserId] = {
    if (!user.enabled) {
      audit(CAM(user.name, Failure(user.name, "login failed", Some("User disabled"))))
      Left(LoginError.AccountDisabled)
    } else {
      // Lockout is checked before the password, so a locked account is refused even with the right
      // password and its counter stops growing. For example, with a limit of 3 and 3 stored
      // failures, the result is TooManyFailedLogins.
      if (passwordPolicy.retryAttemptLockoutCount > 0 && user.failedLogins >= passwordPolicy.retryAttemptLockoutCount) {
        audit(CAM(user.name, Failure(user.name, "login failed", Some("Retry attempt lockout"), Map("FailedLogins" -> user.failedLogins.toString))))
        Left(LoginError.TooManyFailedLogins)
      } else if (!isValidPassword(user, request.password)) {
        identityModule.users.bumpFailedLogins(user.id)
        // The record was read before bumpFailedLogins, so the audit adds one itself: 2 stored
        // failures are reported as 3.
        audit(CAM(user.name, Failure(user.name, "login failed", Some("Incorrect password"), Map("FailedLogins" -> (user.failedLogins + 1).toString))))
        Left(LoginError.InvalidPassword)
      } else if (!isValidTotp(user, request.totp)) {
        identityModule.users.bumpFailedLogins(user.id)
        audit(CAM(user.name, Failure(user.name, "login failed", Some("Incorrect 2FA"), Map("FailedLogins" -> (user.failedLogins + 1).toString))))
        // A bad TOTP code returns the same InvalidPassword as a wrong password, and only the audit
        // reason tells them apart.
        Left(LoginError.InvalidPassword)
      } else {
        identityModule.users.successfulLogin(user.id)
        Right(UserId(user.id))
      }
    }
  }

  private def isValidPassword(user: UserPassword, password: String): Boolean =
    // A blank or whitespace-only password is rejected without calling validate.
    if (password.trim.isEmpty) false
    else UserManagement.validate(user.id.getValue.toHexString, password, user.password)

  // Users without a TOTP secret must not send a code
  private def isValidTotp(user: UserPassword, totpCode: String): Boolean = {
    if (user.totp.isEmpty) totpCode.trim.isEmpty
    else SecretHandler.isValid(TOTPSecret(user.totp), totpCode)
  }
}
