/*
 * Combines the configured user databases. A login is checked against each in list order and the
 * first match wins, while a group lookup merges the groups from all of them.
 */
package ambience.fedsso

import ambience.simplesso.server.ServerModel.{Password, Totp, UserRecord, Username}
import ambience.simplesso.server.UserDB
import com.alvator.arch.{LoggingHelper2, SystemConfig}
import monix.eval.Task

class FederatedUserDB(sysConfig: SystemConfig) extends UserDB with LoggingHelper2 {

  val UserDBs: List[FederatedConfig.UserDBWrapper] = FederatedConfig.UserDBs

  override def matches(name: Username, password: Password, totp: Totp): Task[Option[UserRecord]] =
    matchList(name, password, totp, UserDBs)

  // Tries each database in turn until one yields a user record
  def matchList(name: Username, password: Password, totp: Totp, list: List[UserDB]): Task[Option[UserRecord]] = list match {
    // Reached on an empty list or once every database has rejected the credentials.
    case Nil => Task.now(None)
    case head :: tail => head.matches(name, password, totp).flatMap {
      case Some(value) => Task.now(Some(value))
      case None => matchList(name, password, totp, tail)
    }
  }

  def groups(name: String): List[String] = {
    // Groups are concatenated in database order, and duplicates across databases are kept.
    UserDBs.flatMap(wrapper => wrapper.groups(Username(name)))
  }
}
