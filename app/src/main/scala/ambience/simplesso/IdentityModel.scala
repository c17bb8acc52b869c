package ambience.simplesso

object IdentityModel {

  /** A sign-in attempt; totp is empty for users without a TOTP secret. */
  final case class LoginRequest(username: String, password: String, totp: String = "")

  enum LoginError {
    case InvalidUser
    case InvalidPassword
    case AccountDisabled
    case TooManyFailedLogins
    case UserLimitReached
  }

  /** An identity without its password, TOTP secret or failed-login count. */
  final case class User(id: String, name: String, enabled: Boolean, changePassword: Boolean, email: String,
                        lastPasswordChange: Long)
}
