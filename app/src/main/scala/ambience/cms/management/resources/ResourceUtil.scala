/*
 * Small helpers for resources: getDigest returns the Base64 text of a string's SHA-512 hash, and
 * the two getters read the top-level name and contentType strings from resource JSON, giving None
 * when a field is missing or not a string.
 */
package ambience.cms.management.resources

import java.security.MessageDigest

import com.alvator.arch.Crypt
import io.circe.Json
import org.apache.commons.codec.binary.Base64

object ResourceUtil {

  def getDigest(value: String): String = {
    val md  = MessageDigest.getInstance("SHA-512")
    val raw = md.digest(value.getBytes(Crypt.DEFAULT_ENCODING))
    new String(Base64.encodeBase64(raw), Crypt.ASCII_ENCODING).trim()
  }

  def getFileName(json: Json): Option[String] =
    json.hcursor.downField("name").as[String].toOption

  def getContentType(json: Json): Option[String] =
    json.hcursor.downField("contentType").as[String].toOption
}
