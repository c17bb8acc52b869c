/*
 * Builds MongoDB aggregation stages as circe Json values for querying stored GeoJSON documents.
 */
package ambience.gis.explorer.db

import io.circe.{Json, JsonNumber}
import io.circe.syntax._

object Util {

  // Aggregation pipeline yielding the distinct property keys of the first feature of the named document.
  def buildGeoJsonFeaturePropertiesAgg(name: String): Seq[Json] =
    Seq(
      Json.obj("$match" -> Json.obj("name" -> name.asJson)),
      Json.obj("$project" -> Json.obj("properties"      -> Json.obj("$arrayElemAt" -> Json.arr(Json.fromString("$features.properties"), JsonNumber.fromString("0").map(Json.fromJsonNumber).getOrElse(throw new Exception("Invalid json number.")))))),
      Json.obj("$project" -> Json.obj("dimensions"      -> Json.obj("$objectToArray" -> Json.fromString("$properties")))),
      Json.obj("$group"   -> Json.obj("_id"             -> Json.Null, "result" -> Json.obj("$addToSet" -> Json.fromString("$dimensions.k")))),
      Json.obj("$unwind"  -> Json.fromString("$result"))
    )
}
