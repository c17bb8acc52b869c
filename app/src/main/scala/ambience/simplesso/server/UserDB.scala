package ambience.simplesso.server

import ambience.simplesso.server.ServerModel.{Password, Totp, UserRecord, Username}
import monix.eval.Task

/** Where the sign-in server checks a user's credentials: Some(record) when they are accepted. */
trait UserDB {
  def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]]
}
