/*
 * Converts a BSON value into a circe Json by recursing through arrays and documents. Decimal128
 * becomes a plain decimal string, ObjectId becomes hex, and date-time becomes epoch milliseconds.
 * Unlisted BSON types become null.
 */
package com.alvator.bson

import scala.jdk.CollectionConverters.*

import org.bson.*

import _root_.io.circe.Json

object BsonExtractJson:
  def toJson(bv: BsonValue): Json =
    bv match
      case _: BsonNull        => Json.Null
      case bs: BsonString     => Json.fromString(bs.getValue)
      case bb: BsonBoolean    => Json.fromBoolean(bb.getValue)
      case bi: BsonInt32      => Json.fromInt(bi.getValue)
      case bl: BsonInt64      => Json.fromLong(bl.getValue)
      // Non-finite doubles such as NaN become null, because JSON numbers cannot hold them.
      case bd: BsonDouble     => Json.fromDoubleOrNull(bd.getValue)
      case bd: BsonDecimal128 =>
        Json.fromString(bd.getValue.bigDecimalValue().toPlainString())
      case bo: BsonObjectId => Json.fromString(bo.getValue.toHexString())
      case bd: BsonDateTime => Json.fromLong(bd.getValue)
      case ba: BsonArray    => Json.fromValues(ba.getValues.asScala.map(toJson))
      case bd: BsonDocument =>
        Json.fromFields(bd.asScala.view.mapValues(toJson).toMap)
      case _ => Json.Null
