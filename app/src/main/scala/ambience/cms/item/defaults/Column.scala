/*
 * Default column JSON that combines the heading, image and description defaults with max and min
 * width entries.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Column:

  val defaultJson =
    Json.obj(
      Heading.defaultFieldValue,
      Image.defaultFieldValue,
      Description.defaultFieldValue,
      MaxWidthStr(),
      MinWidthStr(),
    )
