package com.alvator.webserver

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import ambience.module.ProjectConfig

/**
 * The picture shown for a user: `ambience.avatar.url` with `${md5}` replaced by the MD5 hex of the
 * user's trimmed, lower-case email.
 */
class Avatar(projectConfig: ProjectConfig) {
  lazy val UrlTemplate: String = projectConfig.pc.getString("avatar.url")

  def avatarUrl(email: String): String = {
    val md5 = MessageDigest.getInstance("MD5")
      .digest(email.trim.toLowerCase.getBytes(StandardCharsets.UTF_8))
      .map(b => f"$b%02x").mkString
    UrlTemplate.replace("${md5}", md5)
  }
}
