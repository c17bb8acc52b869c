/*
 * Default description object: text, font and CSS classes entries from shared helpers, with text
 * aligned left.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Description:

  val defaultFieldValue: (String, Json) =
    ("description" -> Json.obj(
      EmptyText,
      Font.defaultFieldValue,
      "textAlign"  -> Json.fromString("left"),
      EmptyCSSClasses,
    ))
