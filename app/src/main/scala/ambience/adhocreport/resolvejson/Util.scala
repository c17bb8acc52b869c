/*
 * Builds per-dimension column-property JSON and rewrites a field's string "function" into an
 * object. Both use circe deepMerge, whose argument's values win on key clashes.
 */
package ambience.adhocreport.resolvejson

import ambience.adhocreport.resolvejson.AdhocReportJson.{AdhocFieldHolder, DimHolder}
import ambience.adhocreport.resolvejson.GroupFieldHandler.{buildColumnProperties, defaultColumnProperties}
import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.Json.{fromBoolean, fromString, obj}

object Util {
  def setColumnProperties(holders: Vector[DimHolder], adhocFields: Vector[AdhocFieldHolder]): Vector[Json] = {
    holders.map { holder =>
      // The first adhoc field with a matching name is used; later duplicates are ignored.
      val adField = adhocFields
        .find(field => field.name == holder.name)
      val sort = holder.sort.getOrElse("")
      adField match {
        // holder.json is merged last, so its keys override the generated properties.
        case Some(adhocField) => buildColumnProperties(adhocField, sort).deepMerge(holder.json)
        case None             => defaultColumnProperties(sort).deepMerge(holder.json)
      }
    }
  }

  def updateFieldsFunction(field: Json): Json = {
    // Only a string "function" matches; any other type or a missing key leaves the field
    // unchanged.
    val functionOption = root.selectDynamic("function").string.getOption(field)
    functionOption match {
      case Some(functionStr) =>
        val function = obj ("function" -> obj ("name" -> fromString(functionStr), "show" -> fromBoolean (false) ) )
        // {"function":"sum"} becomes {"function":{"name":"sum","show":false}}; the string is
        // replaced because it cannot merge with an object.
        field.deepMerge (function)
      case None => field
    }
  }
}
