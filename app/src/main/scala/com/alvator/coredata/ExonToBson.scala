/*
 * Turns an Exon value back into a Scala-driver BSON value, recursing through lists and objects;
 * the match has no default branch, so an unlisted EValue case raises a MatchError.
 */
package com.alvator.coredata

import com.alvator.mongodb.BsonUtils._
import org.mongodb.scala.bson._
import Exon._

object ExonToBson {

  def apply(e: EValue): BsonValue = {
    e match {
      case ENull => Null
      case EString(value) => BsonString(value)
      case EBoolean(value) => BsonBoolean(value)
      case EInt(value) => BsonInt32(value)
      case ELong(value) => BsonInt64(value)
      case EDouble(value) => BsonDouble(value)
      case EDecimal(value) => BsonDecimal128(value)
      // The stored value goes straight into BsonDateTime, which BsonToExon reads back from
      // DATE_TIME.
      case ETimestamp(value) => BsonDateTime(value)
      case EBinary(value) => BsonBinary(value)
      case EList(value) => BsonArray.fromIterable(value.map(ExonToBson(_)))
      case EObject(value) => BsonDocument(value.map(kv => kv._1 -> ExonToBson(kv._2)))
    }
  }

}
