/*
 * Notifies each user holding the mod-production-manager privilege, but only when production mode
 * is set in the project config. The privilege is looked up, its holders are listed, each is loaded
 * by id and notified, and the results are counted and logged. A missing privilege or user gives an
 * empty stream, so nothing is sent.
 */
package ambience
package notify

import com.alvator.arch.{ Elixir, LoggingHelper2 }
import monix.eval.Task
import monix.reactive.Observable

import ambience.api.Notifications
import ambience.api.Notifications._
import ambience.module.{ ProjectConfig, UserDB }
import ambience.module.UserDB._

object ProductionNotifications extends LoggingHelper2 {
  lazy val userDB: UserDB = Elixir.get[UserDB]

  lazy val ProductionMode: Boolean = Elixir.get[ProjectConfig].ProductionMode

  def send(level: Level, src: Source, message: Message): Task[Unit] =
    // The count includes failed notifications, since a failure still emits one unit.
    if (ProductionMode) getUsersWithProductionManagerPrivilege
      .flatMap(notify(_, level, src, message).map(_ => ()))
      .countL.map(logSent)
    else Task.unit

  /**
   * Count 1 logs "manager"; 0 or 3 log "managers".
   */
  def logSent(count: Long): Unit = { log.info(s"Sent production notification to $count mod-production-manager${
    if (count != 1L) "s" else "" }") }

  def getUsersWithProductionManagerPrivilege: Observable[User] = for {
    modProductionManager <- getProductionManagerPrivilege
    userIdName <- userDB.getUsersWithPrivilege(modProductionManager)
    user <- getUser(userIdName)
  } yield user

  def getProductionManagerPrivilege: Observable[Privilege] = Observable.fromTask(
    userDB.getPrivilege("mod-production-manager"))
    .flatMap {
      case Some(priv) => Observable.now(priv)
      case None       => Observable.empty
    }

  /**
   * Ids with no stored user are dropped.
   */
  def getUser(idName: UserIdName): Observable[User] = Observable
    .fromTask(userDB.getUserById(idName.id))
    .flatMap {
      case Some(user) => Observable.now(user)
      case None       => Observable.empty
    }

  def notify(user: User, level: Level, src: Source, message: Message): Observable[Unit] =
    Observable.fromTask(Notifications.notify(user, level, src, message)
      .map {
        case Right(_) => ()
        // The error is logged and the unit is still emitted.
        case Left(_)  => log.error(s"Cannot notify ${user.name}")
      })
}
