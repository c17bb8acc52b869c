package com.alvator.bson

import org.bson.{ BsonDecimal128, BsonDouble, BsonType, BsonInt32, BsonInt64 }
import org.mongodb.scala.bson._

import scala.math.min

/**
  * Ordering for BSON values.
  *
  * Values are ordered first by type rank (see getOrdering), then within the same rank:
  * - numbers (Int32, Int64, Double, Decimal128) compare by value as doubles, across types
  * - strings compare lexically, documents by their JSON text, arrays by size
  * - binary data compares byte by byte, then by length
  * - ObjectId, Boolean and DateTime use their natural ordering
  *
  * Other types are not supported within a rank and cause an IllegalStateException.
  **/
object Ordering extends scala.Ordering[BsonValue] {

  def Ascending: scala.Ordering[BsonValue] = new scala.Ordering[BsonValue] {
    def compare(x: BsonValue, y: BsonValue): Int = Ordering.compare(x, y)
  }

  def Descending: scala.Ordering[BsonValue] = new scala.Ordering[BsonValue] {
    // Arguments are swapped to reverse the order.
    def compare(x: BsonValue, y: BsonValue): Int = Ordering.compare(y, x)
  }

  def compare(x: BsonValue, y: BsonValue): Int = {
    val tx = getOrdering(x)
    val ty = getOrdering(y)
    if (tx < ty)
      -1
    else if (tx > ty)
      1
    else {
      asDoubles(x, y) match {
        // Int64 values above 2^53 lose precision as doubles, so 2^53 and 2^53+1 compare as equal.
        case Some((xNum, yNum)) => xNum.compareTo(yNum)
        case None => {
          x.getBsonType match {
            case BsonType.NULL => 0
            case BsonType.STRING => x.asString().compareTo(y.asString())
            case BsonType.DOCUMENT => x.asDocument().toJson.compareTo(y.asDocument().toJson())
            // Arrays of the same size compare as 0 whatever their elements.
            case BsonType.ARRAY => x.asArray.size().compareTo(y.asArray().size())
            case BsonType.BINARY => compare(x.asBinary.getData, y.asBinary().getData)
            case BsonType.OBJECT_ID => x.asObjectId().compareTo(y.asObjectId())
            case BsonType.BOOLEAN => x.asBoolean().compareTo(y.asBoolean())
            case BsonType.DATE_TIME => x.asDateTime().compareTo(y.asDateTime())
            // Reached only when both values have unlisted types; an unlisted type against a listed
            // one is decided by rank without throwing.
            case _ => throw new IllegalStateException("Ordering.compare unsupported Bson Type: " + x + " " + x.getBsonType)
          }
        }
      }
    }
  }

  def asDouble(b: BsonValue): Option[Double] =
    b match {
      case n: BsonInt32 => Some(n.doubleValue())
      case n: BsonInt64 => Some(n.doubleValue())
      case n: BsonDouble => Some(n.doubleValue())
      case n: BsonDecimal128 => Some(n.doubleValue())
      case _ => None
    }

  def asDoubles(a: BsonValue, b: BsonValue): Option[(Double, Double)] = {
    for {
      aNum <- asDouble(a)
      bNum <- asDouble(b)
    } yield (aNum, bNum)
  }

  // Rank of a value's type; all numeric types share one rank, unlisted types sort last
  def getOrdering(v: BsonValue): Int =
    v.getBsonType match {
      case BsonType.NULL => 2
      case BsonType.DOUBLE => 3
      case BsonType.INT32 => 3
      case BsonType.INT64 => 3
      case BsonType.DECIMAL128 => 3
      case BsonType.STRING => 4
      case BsonType.DOCUMENT => 5
      case BsonType.ARRAY => 6
      case BsonType.BINARY => 7
      case BsonType.OBJECT_ID => 8
      case BsonType.BOOLEAN => 9
      case BsonType.DATE_TIME => 10
      case _ => 99
    }

  def compare(x: Array[Byte], y: Array[Byte]): Int = {
    val len = scala.math.min(x.length, y.length)

    var i = 0
    while (i < len) {
      if (x(i) != y(i))
        // Bytes are signed, so 0x80 (-128) sorts before 0x00; the difference of two bytes always
        // fits in an Int, e.g. -128 - 127 = -255.
        return x(i) - y(i)
      else
        i += 1
    }

    // When the common prefix is equal, the shorter array sorts first.
    x.length - y.length
  }

}
