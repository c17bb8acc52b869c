package ambience.etl

import org.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document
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
import io.circe.parser.parse
import scala.jdk.CollectionConverters.*

/** Extract: Transform BSON to Json in one of several possible "reasonable fidelity" ways */
object BsonToJson:

  def apply(doc: Document): Option[Json] = toJson(doc.toBsonDocument)
  def apply(doc: BsonDocument): Option[Json] = toJson(doc)

  /** Try to parse the BSON doc as JSON - fields that fail to parse are omitted **/
  def wherePossible(doc: Document): Json =
    // A BsonDocument always gives Some, so this empty object is only a fallback.
    toJson(doc.toBsonDocument) getOrElse Json.fromFields(Nil)

  /** Try to parse the BSON value as JSON - values that fail to parse become None*/
  def toJson(bv: BsonValue): Option[Json] =
    bv match
      case _: BsonNull        => Some(Json.Null)
      case v: BsonString      => Some(Json.fromString(v.getValue))
      case v: BsonBoolean     => Some(Json.fromBoolean(v.getValue))
      case v: BsonInt32       => Some(Json.fromInt(v.getValue))
      case v: BsonInt64       => Some(Json.fromLong(v.getValue))
      case v: BsonDouble      => Some(Json.fromDoubleOrNull(v.getValue))
      case v: BsonDecimal128  => Some(Json.fromString(v.getValue.bigDecimalValue().toPlainString))
      case v: BsonObjectId    => Some(Json.fromString(v.getValue.toHexString))
      case v: BsonDateTime    => Some(Json.fromLong(v.getValue))
      // Elements that cannot be converted are dropped, so later elements move to lower indices.
      case v: BsonArray       => Some(Json.fromValues(v.getValues().asScala.flatMap(toJson)))
      // Fields that cannot be converted are dropped with their key, not set to null.
      case v: BsonDocument    => Some(Json.fromFields(v.asScala.flatMap { (k, bvalue) => toJson(bvalue).map(k -> _) }))
      case v: BsonBinary      => jsonBinary(v)
      // None makes the enclosing array or document drop this value.
      case _: BsonValue       => None
  end toJson

  /** Circe has `Either`-shaped JSON parse results, but we'll represent failure as None */
  def jsonBinary(v: BsonBinary): Option[Json] =
    // The driver writes whole documents to JSON, so the binary is wrapped in a field and unwrapped
    // from it.
    parse(BsonDocument("bytes" -> v).toJson()) match
      case Right(json) => json.asObject.flatMap(_("bytes"))
      case Left(_)   => None

end BsonToJson
