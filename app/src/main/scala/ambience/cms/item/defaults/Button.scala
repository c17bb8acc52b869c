/*
 * Default label, href and target entries for a button, kept as a list of key-value pairs.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Button:

  val defaultFields: List[(String, Json)] = List(
    "label"  -> Json.fromString("Button"),
    "href"   -> HrefObject,
    "target" -> Json.fromString("_blank"),
  )
