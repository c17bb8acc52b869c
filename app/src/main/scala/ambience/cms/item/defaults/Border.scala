/*
 * Builds the default border JSON. It has four top-level properties, all set to EmptyJsonString,
 * and repeats the same four properties for each side through one shared object.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Border:

  val defaultBorderJson =
    Json.obj(
      "style"  -> EmptyJsonString,
      "width"  -> EmptyJsonString,
      "color"  -> EmptyJsonString,
      "radius" -> EmptyJsonString,
    )

  /**
   * Paired with its key so it can go straight into a Json.obj field list.
   */
  val defaultJson: (String, Json) =
    "border" ->
      Json.obj(
        "style"  -> EmptyJsonString,
        "width"  -> EmptyJsonString,
        "color"  -> EmptyJsonString,
        "radius" -> EmptyJsonString,
        "top"    -> defaultBorderJson,
        "right"  -> defaultBorderJson,
        "bottom" -> defaultBorderJson,
        "left"   -> defaultBorderJson,
      )
