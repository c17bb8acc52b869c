/*
 * Default heading object with the same entries as the description default; being lazy, it is built
 * on first access.
 */
package ambience.cms.item.defaults

import ambience.cms.JsonUtils.*
import io.circe.Json

object Heading:

  lazy val defaultFieldValue: (String, Json) =
    ("heading" ->
      Json.obj(
        EmptyText,
        Font.defaultFieldValue,
        EmptyCSSClasses,
        "textAlign" -> Json.fromString("left"),
      ))
