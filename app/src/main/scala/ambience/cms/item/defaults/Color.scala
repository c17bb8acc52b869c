/*
 * Default foreground and background colour entries, each a key paired with EmptyJsonString.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Color:
  val FG: (String, Json) = "color"           -> EmptyJsonString
  val BG: (String, Json) = "backgroundColor" -> EmptyJsonString
