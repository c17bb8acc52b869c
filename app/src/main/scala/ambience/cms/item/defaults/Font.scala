/*
 * Default font settings: five empty string fields built by emptyStringField, offered both as a
 * list and wrapped under the key font.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Font:

  val defaultFields: List[(String, Json)] = List(
    emptyStringField("family"),
    emptyStringField("style"),
    emptyStringField("weight"),
    emptyStringField("size"),
    emptyStringField("color"),
  )

  val defaultFieldValue: (String, Json) =
    "font" -> Json.fromFields(defaultFields)
