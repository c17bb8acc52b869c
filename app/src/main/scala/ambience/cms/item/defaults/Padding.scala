/*
 * Supplies a default "padding" key/value pair: a JSON object setting the overall value and all
 * four sides to EmptyJsonString.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.EmptyJsonString
import io.circe.Json

object Padding {
  val defaultJson: (String, Json) = "padding" -> Json.obj(
    "padding" -> EmptyJsonString,
    "top" -> EmptyJsonString,
    "right" -> EmptyJsonString,
    "bottom" -> EmptyJsonString,
    "left" -> EmptyJsonString,
  )
}
