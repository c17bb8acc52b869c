/*
 * Default image settings offered as a list and under the key image: width and height entries,
 * baseline vertical alignment, left image alignment, an empty tooltip and resource options.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Image:

  val defaultFields: List[(String, Json)] = List(
    WidthStr(),
    HeightStr(),
    "verticalAlign"    -> Json.fromString("baseline"),
    "imageAlign"       -> Json.fromString("left"),
    "tooltip"          -> EmptyJsonString,
    EmptyResourceOptions,
  )

  val defaultFieldValue: (String, Json) =
    ("image" -> Json.fromFields(defaultFields))
