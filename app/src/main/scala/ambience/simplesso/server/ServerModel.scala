package ambience.simplesso.server

import scala.language.implicitConversions

object ServerModel {

  /**
   * Durations in milliseconds: sessionLength is how long a sign-in lasts, maxLoginDelay how long a
   * pending authorization code may wait to be exchanged.
   */
  final case class ServerConfig(isHttps: Boolean, cookieName: String, sessionLength: Long, maxLoginDelay: Long)

  final case class Username(value: String) {
    override def toString: String = value
  }

  object Username {
    given Conversion[Username, String] = _.value
  }

  final case class Password(value: String) {
    // never shown in logs
    override def toString: String = "<masked>"
  }

  final case class Totp(value: String)

  object Totp {
    given Conversion[Totp, String] = _.value
  }

  final case class Email(value: String)

  final case class Sub(value: String)

  /** JSON text with what a user database adds about the user, e.g. {"changePassword":true}. */
  final case class Json(value: String)

  /** A user whose credentials a user database accepted. */
  final case class UserRecord(sub: Sub, username: Username, email: Email, fakeUser: Boolean, json: Json)

  /** An application allowed to ask this server who its users are (OpenID Connect client). */
  final case class ClientInfo(id: String, secret: String, redirectUris: List[String])

  final case class AccessToken(token: String)

  final case class UserInfo(sub: String, username: String, email: String, changePassword: Boolean)

  /** A signed-in user: `userId` is the platform user (ambience.module.UserDB) id. */
  final case class Session(id: String, userId: String, info: UserInfo, expires: Long)

  /** An authorization code handed to a client, to be exchanged for tokens before `expires`. */
  final case class AuthCode(code: String, clientId: String, redirectUri: String, sessionId: String, expires: Long)
}
