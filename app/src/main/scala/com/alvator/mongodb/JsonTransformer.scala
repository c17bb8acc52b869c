/*
 * Turns circe JSON into a BSON value by recursing through arrays and objects.
 */
package com.alvator.mongodb

import io.circe.Json
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDocument, BsonNull, BsonNumber, BsonString}

object JsonTransformer {

  def toBson(json: Json): BsonValue = json.fold (
    BsonNull(),
    (jsonBoolean: Boolean) => BsonBoolean(jsonBoolean),
    (jsonNumber: io.circe.JsonNumber) => BsonNumber(jsonNumber.toDouble),
    (jsonString: String) => BsonString(jsonString),
    (jsonArray: Vector[Json]) => BsonArray.fromIterable(jsonArray.map(toBson)),
    (jsonObject: io.circe.JsonObject) => BsonDocument( jsonObject.toMap.view.mapValues(toBson).toMap )
  )
}
