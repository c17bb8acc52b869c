/*
 * Converts a BSON value tree into a circe Json value by recursive pattern matching, sending binary
 * values through the driver's own JSON rendering and throwing on any unmatched BSON type.
 */
package com.alvator.mongodb

import org.bson.*
import _root_.io.circe.*

import scala.jdk.CollectionConverters.*

object BsonTransform:

  def toJson(bv: BsonValue): Json = bv match
    case v: BsonNull       => Json.Null
    case v: BsonString     => Json.fromString(v.getValue)
    case v: BsonBoolean    => Json.fromBoolean(v.getValue)
    case v: BsonInt32      => Json.fromInt(v.getValue)
    case v: BsonInt64      => Json.fromLong(v.getValue)
    // NaN and infinite doubles become Json.Null.
    case v: BsonDouble     => Json.fromDoubleOrNull(v.getValue)
    // Decimals go out as plain strings, so no precision is lost to a JSON number.
    case v: BsonDecimal128 => Json.fromString(v.getValue.bigDecimalValue.toPlainString)
    case v: BsonObjectId   => Json.fromString(v.getValue.toHexString)
    // Dates become epoch milliseconds.
    case v: BsonDateTime   => Json.fromLong(v.getValue)
    case v: BsonArray      => Json.fromValues(v.getValues.asScala.map(toJson(_)))
    // Collecting into a Map does not keep the document's field order.
    case v: BsonDocument   => Json.fromFields(v.asScala.view.mapValues(toJson(_)).toMap)
    case v: BsonBinary     => jsonBinary(v).getOrElse(throw RuntimeException("Can't build json bytes"))
    // Only the first 20 characters of the value appear in the message.
    case x                 => throw RuntimeException(s"BsonTransform Unexpected BsonValue: ${x.toString.take(20)}")

  // Wraps the binary in a document, renders it as JSON and reads the "bytes" field back
  def jsonBinary(v: BsonBinary): Option[Json] =
    import org.mongodb.scala.bson.BsonDocument
    parser.parse(BsonDocument("bytes" -> v).toJson()) match
      // Gives None if the parsed JSON is not an object or has no "bytes" field.
      case Right(j) => j.asObject.flatMap(_.apply("bytes"))
      case _        => None
