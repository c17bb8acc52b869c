/*
 * Fans each notification out to every wrapped Notifications backend and merges their outcomes into
 * one result.
 */
package ambience
package notify

import cats.implicits._
import monix.eval._

import arch._
import api._
import com.alvator.arch.LogMessage._
import module._

class MultiNotifier(list: List[Notifications]) extends Notifications {
  import Notifications._

  override def notify(
      user: UserDB.User, level: Level, from: Source, message: Message
    ): TELMU =
      // Runs the backends one after another, and separate collects every Left, so one failing
      // backend does not hide the errors of others; an empty list yields RUnit.
      Task.sequence(
        list.map(api => api.notify(user, level, from, message))
      ).map{ reply => 
        val (msgs, _) = reply.separate
        if (msgs.nonEmpty) Left(LogMessageList(msgs))
        else RUnit
      }

  override def notifyAll(
      users: Set[UserDB.User], level: Level, from: Source, message: Message
    ): TELMU = 
      Task.sequence(
        list.map(api => api.notifyAll(users, level, from, message))
      ).map{ reply => 
        val (msgs, _) = reply.separate
        if (msgs.nonEmpty) Left(LogMessageList(msgs))
        else RUnit
      }

}
