/*
 * Default hyperlink fields: the same label, href and target layout as the button, plus a site
 * field, offered as a list and under the key hyperlink.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Hyperlink:

  val defaultFields = List(
    "label"  -> Json.fromString("Hyperlink"),
    "href"   -> HrefObject,
    "target" -> Json.fromString("_blank"),
    "site"   -> Json.fromString(""),
  )

  val defaultFieldValue: (String, Json) =
    "hyperlink" -> Json.fromFields(defaultFields)
