/*
 * Checks sign-in credentials against a fixed list of users read once from the configuration, keyed
 * by name. The password is checked with UserManagement.validate against the configured hash. The
 * user's name serves as the subject.
 */
package ambience.simplesso

import ambience.simplesso.server.UserDB
import ambience.simplesso.server.ServerModel.{Email, Json, Password, Sub, Totp, UserRecord, Username}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.identity.{HashedString, UserManagement}
import com.typesafe.config.Config
import monix.eval.Task

import scala.jdk.CollectionConverters._

/**
 * Users listed in the configuration, `ambience.simple-sso.users = [{ name, password, email }]`,
 * the password as hashed by com.alvator.identity.Hash. They have no TOTP secret, so a code is
 * refused.
 */
class SimpleUserDB extends UserDB with LoggingHelper2 {
  final case class SimpleUser(name: String, password: HashedString, email: String)

  /**
   * Lazy, so the configuration is read at the first sign-in. With no user list every sign-in is
   * refused, and with duplicate names the last entry wins in toMap.
   */
  lazy val users: Map[String, SimpleUser] = {
    val config = Elixir.get[Config]
    val path   = "ambience.simple-sso.users"
    if (!config.hasPath(path)) Map.empty
    else config.getConfigList(path).asScala.toList.map { c =>
      // An entry without an email gets "", which then appears as the user's email.
      val email = if (c.hasPath("email")) c.getString("email") else ""
      c.getString("name") -> SimpleUser(c.getString("name"), HashedString(c.getString("password")), email)
    }.toMap
  }

  /**
   * Task defers the lookup and the hash check until the task is run.
   */
  def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]] = Task {
    users.get(name.value).filter { user =>
      // A code containing only spaces counts as empty after trim; any other code refuses the user
      // before the password is checked.
      totp.value.trim.isEmpty && UserManagement.validate(user.name, password.value, user.password)
    }.map(user => UserRecord(Sub(user.name), name, Email(user.email), fakeUser = false, Json("{}")))
  }
}
