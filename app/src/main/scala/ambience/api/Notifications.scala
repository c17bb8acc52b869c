package ambience.api

import ambience.arch.TELMU
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.typesafe.config.Config

/**
 * Tells users about events. The registered implementation is built from `ambience.notifications`
 * (see ambience.notify.NotificationsLoader).
 */
trait Notifications {
  def notify(user: User, level: Notifications.Level, from: Notifications.Source, message: Notifications.Message): TELMU

  def notifyAll(users: Set[User], level: Notifications.Level, from: Notifications.Source, message: Notifications.Message): TELMU
}

object Notifications {
  sealed trait Level
  case object Info extends Level

  /** The component the notification comes from. */
  final case class Source(component: String)

  trait Message {
    def subject: String
    def content: String
  }

  final case class SimpleMessage(subject: String, content: String) extends Message

  /** The configuration block of one protocol under `ambience.notifications`. */
  final case class NotificationsConfig(key: String, config: Config)

  /** Notifies through the registered implementation. */
  def notify(user: User, level: Level, from: Source, message: Message): TELMU =
    Elixir.get[Notifications].notify(user, level, from, message)

}
