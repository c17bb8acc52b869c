/*
 * Checks whether the context's owner holds a named privilege, giving the user only when they do
 * and otherwise logging why and giving None.
 */
package ambience.etl

import ambience.etl.Builder.Context
import ambience.module.UserDB
import com.alvator.arch.LogMessage
import monix.eval.Task

object PrivilegeHelper {
  def withPrivilege(cxt: Context, privilege: String): Task[Option[UserDB.User]] =
    Helpers.user(cxt.credentials.owner) flatMap {
      case Some(user) if user.privileges.contains(privilege) => Task.now(Some(user))

      // A known user without the privilege logs a warning, while an unknown owner logs an error.
      case Some(_) => cxt.logT(LogMessage.Warn(s"User ${cxt.credentials.owner} does not have $privilege privilege"))
        .as(None)

      case None => cxt.logT(LogMessage.Error(s"User ${cxt.credentials.owner} not found"))
        .as(None)
    }
}
