/*
 * Normalises record fields into numeric BSON values and unboxes them for arithmetic; summary
 * operations pass the output of readValue to extractValue.
 */
package ambience.etl.data.summaryOps

import java.time.{LocalDate, LocalTime}

import ambience.etl.ETLRecord
import org.bson._
import org.mongodb.scala.bson.BsonInt64

import scala.util.Try

trait NumericOperation {
  def readValue(record: ETLRecord, k: String): Option[BsonValue] = {
    val possibleInt = record.get[BsonInt32](k).map(_.longValue()).map(BsonInt64(_))
    val possibleDouble = record.get[BsonDouble](k)
    val possibleLong = record.get[BsonInt64](k)
    val possibleDate = record.get[BsonString](k).flatMap(tryGetDate)
    val possibleTime = record.get[BsonString](k).flatMap(tryGetTime)
    val possibleTimeStamp = record.get[BsonDateTime](k)
    val NA = record.get[BsonString](k).filter(_.getValue == "[N/A]")

    //The order does matter!!
    val possibilities = LazyList(possibleInt, possibleLong, possibleDouble, possibleDate, possibleTime, possibleTimeStamp, NA)

    // The first present candidate wins, in this order: Int32 widened to Int64, Int64, Double, date
    // strings as epoch days, time strings as nanos of day ("01:00" → 3,600,000,000,000),
    // BsonDateTime, then the "[N/A]" marker. Other strings give None.
    possibilities.flatten.headOption
  }

  /**
   * Int64 keeps its INT64 tag even though its value is carried as a Double. Null yields no value,
   * and any other type, including BsonDateTime, throws.
   */
  def extractValue(value: BsonValue): BoxedValue = {
      value match {
        case bd: BsonDouble => BoxedValue(Option(bd.getValue), BsonType.DOUBLE)
        case bl: BsonInt64 => BoxedValue(Option(bl.getValue.toDouble), BsonType.INT64)
        case bn: BsonNull => BoxedValue(None, BsonType.NULL)
        case _ =>
          //This shouldn't happen
          throw new RuntimeException("Error at NumericOperation line 37 - shouldn't happen")
      }
  }

  def tryGetDate(repr: BsonString): Option[BsonInt64] =
    Try{LocalDate.parse(repr.getValue)}
      .map(_.toEpochDay)
      .map(BsonInt64(_))
      .toOption

  def tryGetTime(repr: BsonString): Option[BsonInt64] =
    Try{LocalTime.parse(repr.getValue)}
      .map(_.toNanoOfDay)
      .map(BsonInt64(_))
      .toOption

}
