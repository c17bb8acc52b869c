/*
 * Converts any BSON value into a circe Json tree by matching its concrete type and recursing
 * through arrays and documents; it never fails, and unlisted types map to null.
 */
package ambience.etl

import org.mongodb.scala.bson.{
  BsonArray,
  BsonBoolean,
  BsonDateTime,
  BsonDecimal128,
  BsonDocument,
  BsonDouble,
  BsonInt32,
  BsonInt64,
  BsonNull,
  BsonObjectId,
  BsonString,
  BsonValue,
}
import io.circe.Json
import scala.jdk.CollectionConverters.*

/** Extract: Transform BSON to Json in a reasonable and lossless(?) way */
object BsonExtractJson:

  def toJson(bv: BsonValue): Json =
    bv match
      case _: BsonNull        => Json.Null
      case v: BsonString      => Json.fromString(v.getValue)
      case v: BsonBoolean     => Json.fromBoolean(v.getValue)
      case v: BsonInt32       => Json.fromInt(v.getValue)
      case v: BsonInt64       => Json.fromLong(v.getValue)
      // NaN and Infinity have no JSON number form, so they become null.
      case v: BsonDouble      => Json.fromDoubleOrNull(v.getValue)
      // Kept as a plain decimal string so no digits are lost, e.g. 1E+3 becomes "1000".
      case v: BsonDecimal128  => Json.fromString(v.getValue.bigDecimalValue().toPlainString)
      case v: BsonObjectId    => Json.fromString(v.getValue.toHexString)
      // Epoch milliseconds.
      case v: BsonDateTime    => Json.fromLong(v.getValue)
      case v: BsonArray       => Json.fromValues(v.getValues().asScala.map(toJson))
      case v: BsonDocument    => Json.fromFields(v.asScala.view.mapValues(toJson).toMap)
      case _: BsonValue       => Json.Null
