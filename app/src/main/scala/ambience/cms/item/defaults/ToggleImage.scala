/*
 * Builds default JSON fields for a toggle image: WidthStr and HeightStr entries, baseline vertical
 * and left image alignment, and two image slots with empty tooltips.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.{EmptyJsonString, EmptyResourceOptions, HeightStr, WidthStr}
import io.circe.Json

object ToggleImage {
  val defaultFields: List[(String, Json)] = List(
    WidthStr(),
    HeightStr(),
    "verticalAlign" -> Json.fromString("baseline"),
    "imageAlign" -> Json.fromString("left"),
    "image1" -> Json.obj("tooltip" -> EmptyJsonString, EmptyResourceOptions),
    "image2" -> Json.obj("tooltip" -> EmptyJsonString, EmptyResourceOptions),
  )

  /**
   * Nests the same ordered field list as one object under the "image" key.
   */
  val defaultFieldValue: (String, Json) = "image" -> Json.fromFields(defaultFields)
}
