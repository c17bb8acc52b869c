/*
 * Notification backends that only log each call and report success without delivering anything.
 */
package ambience
package notify

import monix.eval._

import com.alvator.arch.LoggingHelper2

import arch._
import api._
import module._

/**
 * Ignores its config and forwards every call to the shared Nop object.
 */
class NopImplementation(cfg: Notifications.NotificationsConfig)
    extends Notifications with LoggingHelper2 {
  import Notifications._

  override def notify(
      user: UserDB.User, level: Level, from: Source, message: Message
    ): TELMU = Nop.notify(user, level, from, message)


  override def notifyAll(
      users: Set[UserDB.User], level: Level, from: Source, message: Message
    ): TELMU = Nop.notifyAll(users, level, from, message)

}

object Nop extends Notifications with LoggingHelper2 {
  import Notifications._

  override def notify(
      user: UserDB.User, level: Level, from: Source, message: Message
    ): TELMU =
      // Wrapping the body in Task defers the log line until the task runs, and repeats it on each
      // run.
      Task {
        log.info(s"notify(${user.name},$level,$from,$message)")
        RUnit
      }

  override def notifyAll(
      users: Set[UserDB.User], level: Level, from: Source, message: Message
    ): TELMU = Task {
    // Sorting the names makes the same set of users log identically whatever its iteration order.
    log.info(
      s"notifyAll(${users.map(_.name).toList.sorted.mkString("[", ",", "]")},$level,$from,$message)"
    )
    RUnit
  }

}
