/*
 * Looks a user up by name, passes the lookup through UserDB.filterEnabled, and turns an empty
 * result into a Left error naming the user.
 */
package ambience
package datasets
package etl

import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global as scheduler

import ambience.module.UserDB

object Util:
  def getUser(name: String): Task[Either[LogMessage, User]] = UserDB
    .filterEnabled(Elixir.get[UserDB].getUserByName(name))
    .map(_.toRight(LogMessage.Error(s"user not found $name")))
