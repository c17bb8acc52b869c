package ambience.framework

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.util.Try

/**
 * Aggregation steps posted by the dataset clients come Base64-encoded (so the JSON survives any
 * text handling on the way); plain JSON is not accepted any more.
 */
object StepsHandler {
  /** The decoded JSON text, None when the body is not Base64 text (standard or URL-safe). */
  def decode(encoded: String): Option[String] = {
    val s = encoded.trim
    if (s.isEmpty || s.startsWith("[") || s.startsWith("{")) None
    else Try(Base64.getDecoder.decode(s)).orElse(Try(Base64.getUrlDecoder.decode(s))).toOption.map(new String(_, UTF_8))
  }
}
