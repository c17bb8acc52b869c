/*
 * Maps empty, whitespace-only and null values to marker strings read from project configuration
 * under adhoc-report.data-entity, and maps them back. stringToUCodeStr and jsonToUCodeJsonOpt
 * encode raw values, jsonUCodeToJson decodes them, and isBlank and isEmptyOrNull test encoded
 * strings. The markers are read once, when the object is first used.
 */
package ambience.adhocreport

import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import io.circe.Json

object BlankNullEntity {
  private val pc = Elixir.get[ProjectConfig].pc
  private val blankDataEntity: String => String = entity => pc.getString(s"adhoc-report.data-entity.$entity")

  val BlankUCode: String = blankDataEntity("blank")
  val EmptySpaceUCode: String = blankDataEntity("empty")
  val NullUCode: String = blankDataEntity("null")

  val BlankUCodeJson: Json = Json.fromString(BlankUCode)
  val EmptySpaceUCodeJson: Json = Json.fromString(EmptySpaceUCode)
  val NullUCodeJson: Json = Json.fromString(NullUCode)

  def isBlank(v: String): Boolean = {
    v == BlankUCode
  }

  def isEmptyOrNull(v: String): Boolean = {
    // The contains check also matches values that only partly use the marker, such as a
    // space-encoded "a b".
    v == EmptySpaceUCode || v.contains(EmptySpaceUCode) || v == NullUCode
  }

  def stringToUCodeStr(value: String): Option[String] = {
    if (value.isEmpty)
      Some(BlankUCode)
    else if (value.isBlank)
      Some(EmptySpaceUCode)
    else
      None
  }

  def jsonToUCodeJsonOpt(json: Json): Option[Json] = {
    if (json == Json.fromString(""))
      Some(BlankUCodeJson)
    else if (isEmptyStrJson(json))
      json.asString.map(_.replace(" ", EmptySpaceUCode)).map(Json.fromString)
    else if (json == Json.Null)
      Some(NullUCodeJson)
    else
      None
  }

  def jsonUCodeToJson(jsonUCode: Json): Json = {
    if (jsonUCode == NullUCodeJson)
      Json.Null
    else if (jsonUCode == BlankUCodeJson)
      Json.fromString("")
    else if (jsonUCode.isString)
      jsonUCode.asString match {
        case Some(value) => Json.fromString(value.replace(EmptySpaceUCode, " "))
        case None        => jsonUCode
      }
    else
      jsonUCode
  }

  private def isEmptyStrJson(json: Json): Boolean = {
    json.isString && json.asString.exists(_.isBlank)
  }
}
