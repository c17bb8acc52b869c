/*
 * Runs a block of code as a given user. The user's id, name and enabled role names become
 * credentials, with the admin, anonymous and change-password flags all false. The block is then
 * evaluated inside both the authentication context and the CurrentUser context.
 */
package ambience
package rml

import ambience.module.{CurrentUser, UserDB}
import com.alvator.arch.{Credentials, Token}
import com.alvator.arch.security.Authentication

object AuthWrapper {

  private val isAdmin = Credentials.IsAdmin(false)
  private val isAnon = Credentials.IsAnon(false)
  private val changePassword = Credentials.ChangePassword(false)

  def withUser[T](user: UserDB.User)(fn: => T): T = {
    val token = Token(user.id)
    val creds = Credentials(
      token,
      user.name,
      user.roles.filter(_.enabled).map(_.name),
      isAdmin,
      isAnon,
      changePassword
    )
    Authentication.withCredentials(creds)(CurrentUser.withUser(user)(fn))
  }

}
