/*
 * Makes sure a JSON value is an object, wrapping any other kind and logging a warning.
 */
package ambience.datasets

import com.alvator.arch.LoggingHelper2
import io.circe._

object JsonHelper extends LoggingHelper2 {
  /**
   * Example: 5 becomes {"value":5}, while objects pass through unchanged.
   */
  def ensureObject(json: Json): Json = if (json.isObject) json else {
    val ret = Json.obj("value" -> json)
    log.warn(s"Converting ${json.noSpaces} to object ${ret.noSpaces}")
    ret
  }
}
