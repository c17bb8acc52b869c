package com.alvator.arch

import com.alvator.arch.Credentials.{ChangePassword, IsAdmin, IsAnon}

/** Who a piece of work runs for: the user's session token, name, groups and standing. */
case class Credentials(
    token: Token,
    username: String,
    groups: Set[String],
    admin: IsAdmin,
    anon: IsAnon,
    changePassword: ChangePassword
) {
  def isAdmin: Boolean = admin.value
  def isAnon: Boolean  = anon.value
}

case class Token(value: String)

object Credentials {
  case class IsAdmin(value: Boolean)
  case class IsAnon(value: Boolean)
  case class ChangePassword(value: Boolean)
}
