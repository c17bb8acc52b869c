package ambience.module

import scala.util.DynamicVariable

import UserDB.User

/** The user the current thread works for, set around a piece of work. */
object CurrentUser {
  private val current = new DynamicVariable[Option[User]](None)

  def withUser[T](user: User)(fn: => T): T = current.withValue(Some(user))(fn)

  def get: Option[User] = current.value
}
