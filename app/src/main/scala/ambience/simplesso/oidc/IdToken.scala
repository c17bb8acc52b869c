/*
 * Turns an access token and user info into a JWT claim with name, email, password-change flag and,
 * if group support is on, group names, then encodes it per client.
 */
package ambience
package simplesso
package oidc

import java.time.Clock

import com.alvator.arch.LoggingHelper2
import io.circe.Json
import pdi.jwt.JwtClaim

import server.ServerModel._
import OIDC._

final case class IdToken(clientInfo:ClientInfo, access:AccessToken, claim:JwtClaim) {
  /**
   * Encoded once at construction; toString returns it, so the token interpolates as its encoded
   * string.
   */
  val value = claimEncoder.encode(clientInfo, claim)
  override def toString = value
}

object IdToken extends LoggingHelper2 {
  implicit val clock: Clock = Clock.systemUTC
  def build(clientInfo:ClientInfo, tok:AccessToken, ui:UserInfo, groups:List[String]) : IdToken = {
    log.info(s"building IdToken from: $tok $ui")
    // The JWT id reuses the access token string; expiry is ExpiresSecs after now on the UTC clock.
    val claim = JwtClaim(subject = Some(ui.sub),audience = Some(Set(clientInfo.id))).by(Issuer).issuedNow.expiresIn(ExpiresSecs).withId(tok.token)
      .withContent(buildContent(ui, groups).noSpaces)
    IdToken(clientInfo, tok, claim)
  }

  def buildContent(ui:UserInfo, groups:List[String]):Json = {
    val base: Json = Json.obj(
      "name" -> Json.fromString(ui.username),
      "email" -> Json.fromString(ui.email),
      "changePassword" -> Json.fromBoolean(ui.changePassword)
    )
    // When off, groups is ignored; List("a") would add "groups":["a"].
    if (GroupsEnabled) {
      val extras: Json = Json.obj(
        "groups" -> Json.fromValues(groups.map(Json.fromString))
      )
      base.deepMerge(extras)
    } else
      base
  }

}
