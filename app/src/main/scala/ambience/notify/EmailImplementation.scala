/*
 * Delivers notifications as mail: notify sends to one user, and notifyAll puts every user's
 * address on a single mail. Each call logs first, then sends through the lazily fetched
 * MailSender, and a non-None LogMessage turns into a Left inside the Task.
 */
package ambience
package notify

import ambience.arch.{TELMU, TRUnit}

import com.alvator.arch.{Elixir, LogMessage, LoggingHelperT}
import com.alvator.mail.MailAPI.Mail
import com.alvator.mail.MailSender
import module.UserDB.User
import api.Notifications
import api.Notifications.{Level, Source}
import monix.eval.Task

class EmailImplementation(cfg: Notifications.NotificationsConfig) extends Notifications with LoggingHelperT
{
  /**
   * Lazy, so the lookup waits until the first send.
   */
  lazy val mailSender: MailSender = Elixir.get[MailSender]

  override def notify(user: User, level: Level, from: Source, message: Notifications.Message): TELMU = {
    val msg = Mail(to = List(user.email), subject = message.subject, content = message.content)
    for {
      _ <- log.infoT(s"notify(${user.name},$level,$from,$message)")
      ret <- send(msg)
    }
    yield ret
  }

  override def notifyAll(users: Set[User], level: Level, from: Source, message: Notifications.Message): TELMU = {
    // Mapping a Set yields a Set, so users who share an email get a single entry.
    val list = users.map(_.email).toList
    val msg = Mail(to = list, subject = message.subject, content = message.content)
    for {
      _ <- log.infoT(s"notifyAll(${users.map(_.name).toList.sorted.mkString("[", ",", "]")},$level,$from,$message)")
      ret <- send(msg)
    }
    yield ret
  }

  /**
   * The mail is sent synchronously when this is called, and the outcome is wrapped in an
   * already-completed Task.
   */
  def send(mail: Mail): TELMU =  {
    mailSender.send(mail) match {
      case LogMessage.None => TRUnit
      case err             => Task.now(Left(err))
    }
  }
}
