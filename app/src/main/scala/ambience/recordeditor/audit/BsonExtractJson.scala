/*
 * Turns BSON values and Mongo documents into circe Json. The Document overload converts to a
 * BsonDocument and hands off to the BsonValue overload, which matches on the BSON type and
 * recurses into arrays and subdocuments.
 */
package ambience.recordeditor.audit

import io.circe.Json

import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import scala.jdk.CollectionConverters._

object BsonExtractJson {

  def toJson(doc: Document): Json = toJson(doc.toBsonDocument)

  def toJson(bv: BsonValue): Json = {

    bv match {
      case _: BsonNull       => Json.Null
      case v: BsonString     => Json.fromString(v.getValue)
      case v: BsonBoolean    => Json.fromBoolean(v.getValue)
      case v: BsonInt32      => Json.fromInt(v.getValue)
      case v: BsonInt64      => Json.fromLong(v.getValue)
      // NaN and infinite doubles become Json null.
      case v: BsonDouble     => Json.fromDoubleOrNull(v.getValue)
      // A string keeps the full decimal precision; toPlainString writes 1E+3 as "1000".
      case v: BsonDecimal128 => Json.fromString(v.getValue.bigDecimalValue().toPlainString)
      case v: BsonObjectId   => Json.fromString(v.getValue.toHexString)
      // Milliseconds since the epoch, as a plain number.
      case v: BsonDateTime   => Json.fromLong(v.getValue)
      case v: BsonArray      => Json.fromValues(v.getValues.asScala.map(toJson))
      // Fields pass through a Map, so their order can differ from the document's.
      case v: BsonDocument   => Json.fromFields(v.asScala.view.mapValues(toJson).toMap)
      // Other BSON types, such as binary or regex, become null.
      case _                 => Json.Null
    }

  }

}
