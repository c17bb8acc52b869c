/*
 * Store helpers: a Base64 SHA-512 digest of a string, and optional reads of the name and
 * contentType fields from upload metadata JSON.
 */
package ambience.ud.store

import java.security.MessageDigest

import com.alvator.arch.Crypt.{ASCII_ENCODING, DEFAULT_ENCODING}
import io.circe.Json
import org.apache.commons.codec.binary.Base64

object StoreUtil {
  def getDigest(value: String): String = {
    val md = MessageDigest.getInstance("SHA-512")
    val raw = md.digest(value.getBytes(DEFAULT_ENCODING))
    new String(Base64.encodeBase64(raw), ASCII_ENCODING).trim
  }

  /**
   * Gives None when the field is absent or not a string.
   */
  def getFileName(json: Json): Option[String] = json.hcursor.downField("name").as[String].toOption
  def getContentType(json: Json): Option[String] = json.hcursor.downField("contentType").as[String].toOption

}
