/*
 * Delivers notifications through the messaging service: each call turns the notification into a
 * Message2 addressed to one or more users, logs the call, and then sends it with a module named
 * after the notifying component as the sender.
 */
package ambience
package notify

import com.alvator.arch.{Elixir, LoggingHelperT}
import com.alvator.gravity.Gravity.OkHandler

import arch._
import api._
import module._

class MessageImplementation(cfg: Notifications.NotificationsConfig)
    extends Notifications with LoggingHelperT {
  import Notifications._
  import Messages.Message2

  /**
   * Looked up on first use rather than when the class is constructed.
   */
  lazy val messages: Messages2 = Elixir.get[Messages2]

  /**
   * Carries only the source component's name so that messages.send can attribute the message; its
   * route just answers OK.
   */
  class NotifyModule(val id: String) extends Module {
    override def name: String = id

    override def url: String = ""

    override def route = OkHandler
  }

  override def notify(
      user: UserDB.User,
      level: Level,
      from: Source,
      message: Message
  ): TELMU = {
    val msg = Message2(Set(user), subject = message.subject, body = message.content)
    for {
      _ <- log.infoT(s"notify(${user.name},$level,$from,$message)")
      ret <- messages.send(new NotifyModule(from.component), msg)
    } yield ret
  }

  override def notifyAll(
      users: Set[UserDB.User],
      level: Level,
      from: Source,
      message: Message
  ): TELMU = {
    val msg = Message2(users, subject = message.subject, body = message.content)
    for {
      _ <- log.infoT(
        s"notifyAll(${users.map(_.name).toList.sorted.mkString("[", ",", "]")},$level,$from,$message)"
      )
      ret <- messages.send(new NotifyModule(from.component), msg)
    } yield ret
  }

}
