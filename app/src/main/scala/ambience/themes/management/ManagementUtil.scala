/*
 * Builds theme JSON documents: a blank theme owned by a user, a reusable transform that turns an
 * existing theme into a renamed copy for a new owner, and random UUID-based identifiers.
 */
package ambience.themes.management

import ambience.module.UserDB.User
import ambience.theme.{ThemeId, ThemeName}
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Add, JsonPath, Remove}
import io.circe.Json

object ManagementUtil extends LoggingHelper2 {
  val EmptyArray: Json = Json.fromValues(Nil)
  val EmptyObject: Json = Json.fromFields(Nil)

  // Drops the original _id and re-assigns name and owner on the copied document
  def copy(user: User, name: ThemeName): Json => Json = {
    // The actions are built once per copy call, so the returned function can be applied to many
    // documents with the same name and owner.
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name)),
      Add(None, "owner", Json.fromString(user.id))
    )
    json => JsonProcessor.run(actions, json)
  }

  def newTheme(user: User, name: ThemeName): Json = blankTheme(user, name)

  def blankTheme(user: User, name: ThemeName): Json = {
    // New themes start enabled but inactive, with an empty roles list and no keywords.
    val ret = Json.fromFields(
      List(
        "name" -> Json.fromString(name),
        "owner" -> Json.fromString(user.id),
        "access" -> Json.fromFields(List("roles" -> EmptyArray)),
        "enabled" -> Json.fromBoolean(true),
        "active" -> Json.fromBoolean(false),
        "keywords" -> EmptyArray
      )
    )
    log.info(s"Blank Theme: ${ret.spaces2}")
    ret
  }

  def newId(): String = java.util.UUID.randomUUID().toString
  def newThemeId(): ThemeId = ThemeId(newId())
}
