/*
 * Holds one cookie's fields, defaulting to path "/" and HttpOnly, and turns itself into a header
 * built by CookieLogic.
 */
package com.alvator.gravity

final case class GravityCookie(
  name:     String,
  value:    String,
  maxAge:   Option[Long]   = None,
  path:     Option[String] = Some("/"),
  secure:   Boolean        = false,
  httpOnly: Boolean        = true,
  extension: Option[String] = None
) {
  def asSetCookieHeader: Gravity.Header = CookieLogic encode this
}
