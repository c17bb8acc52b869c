/*
 * Converts between HTTP cookie headers and GravityCookie using Netty's strict server codec. Every
 * Cookie header is decoded into one map keyed by cookie name. Each outgoing cookie becomes its own
 * Set-Cookie header, whose SameSite comes from the cookie's extension string and defaults to
 * Strict.
 */
package com.alvator.gravity

import scala.jdk.CollectionConverters.*
import scala.util.Try

import io.netty.handler.codec.http.cookie.CookieHeaderNames.SameSite
import io.netty.handler.codec.http.cookie._

object CookieLogic {

  val SameSiteValue: SameSite = SameSite.Strict

  def buildCookies(headers: Gravity.Headers): Map[String, GravityCookie] = {
    val cookieHeaders = headers.getAll("Cookie")

    val cookies = for {
      header <- cookieHeaders
      c <- ServerCookieDecoder.STRICT.decode(header).asScala.toList
    } yield GravityCookie(c.name, c.value, maxAge(c.maxAge),
      Option(c.path), c.isSecure, c.isHttpOnly, None)

    // For duplicate names, toMap keeps the last one decoded.
    cookies.map(c => c.name -> c).toMap
  }

  def encode(cookie: GravityCookie): Gravity.Header = {
    val dc = new DefaultCookie(cookie.name, cookie.value)
    // Max-age and path are set only when present.
    cookie.maxAge.foreach(dc.setMaxAge(_))
    cookie.path.foreach(dc.setPath(_))

    dc.setSecure(cookie.secure)
    dc.setHttpOnly(cookie.httpOnly)
    dc.setSameSite(extractSameSite(cookie))

    Gravity.Header("Set-Cookie", ServerCookieEncoder.STRICT.encode(dc))
  }

  /**
   * "Foo; SameSite=Lax" gives SameSite.Lax, while "lax" or a missing extension falls back to
   * Strict, since valueOf is case-sensitive.
   */
  def extractSameSite(cookie: GravityCookie): SameSite = {
    val ext = cookie.extension.getOrElse("")
    val optSS = ext.split(";").map(_.trim).find(_.startsWith("SameSite"))

    optSS.map { s =>
      val ss = s.stripPrefix("SameSite").trim.stripPrefix("=").trim
      Try(SameSite.valueOf(ss)).getOrElse(SameSiteValue)
    }.getOrElse(SameSiteValue)
  }

  /**
   * Long.MinValue is Netty's marker for an unset max-age.
   */
  def maxAge(value: Long): Option[Long] = if (value == Long.MinValue) None else Some(value)
}
