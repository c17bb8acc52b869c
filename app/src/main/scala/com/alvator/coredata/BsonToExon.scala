/*
 * Converts a driver BsonValue into the Exon value tree by matching on its BSON type, recursing
 * into array elements and document fields; any type without its own case becomes ENull.
 */
package com.alvator.coredata

import org.bson._
import Exon._
import scala.jdk.CollectionConverters._

object BsonToExon {

  def apply(bson: BsonValue): EValue = {
    bson.getBsonType match {
      case BsonType.NULL => ENull
      case BsonType.STRING => EString(bson.asString.getValue)
      case BsonType.BOOLEAN => EBoolean(bson.asBoolean.getValue)
      case BsonType.INT32 => EInt(bson.asInt32.getValue)
      case BsonType.INT64 => ELong(bson.asInt64.getValue)
      case BsonType.DOUBLE => EDouble(bson.asDouble.getValue)
      case BsonType.DECIMAL128 => EDecimal(bson.asDecimal128.getValue.bigDecimalValue)
      case BsonType.BINARY => EBinary(bson.asBinary.getData)
      case BsonType.DATE_TIME => ETimestamp(bson.asDateTime.getValue)
      case BsonType.ARRAY => EList(bson.asArray.getValues.asScala.toList.map(v => BsonToExon(v)))
      // Document fields go into a Map, so their original order is not kept.
      case BsonType.DOCUMENT => EObject((for (kv <- bson.asDocument.entrySet.asScala) yield kv.getKey -> BsonToExon(kv.getValue)).toMap)

      // An ObjectId is kept only as its raw bytes, so ExonToBson gives back a BsonBinary, not an
      // ObjectId.
      case BsonType.OBJECT_ID => EBinary(bson.asObjectId.getValue.toByteArray)

      case _ => ENull
    }
  }

}
