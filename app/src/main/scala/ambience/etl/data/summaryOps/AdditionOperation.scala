/*
 * Sums each field across records into a running aggregate record, reading values through
 * NumericOperation, so ints, date strings and time strings count as Int64. Once a field is marked
 * "[N/A]" it keeps that mark, and any non-numeric incoming value sets the mark.
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import org.bson.BsonType
import org.mongodb.scala.bson.{BsonDouble, BsonInt64, BsonString}

object AdditionOperation extends SummaryOperation with NumericOperation {
  override val column = "Sum"

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord = {
    nextRecord.foldLeft(aggregateRecord){
      case (accum, (f, _)) =>
        val currentAggregate = readValue(accum, f)
        val newValue = readValue(nextRecord, f).getOrElse(BsonString("[N/A]"))

        // Once a field is "[N/A]", later records cannot change it.
        if(currentAggregate == Some(BsonString("[N/A]"))){
          accum
        } else if(newValue == BsonString("[N/A]") || !(newValue.isDouble || newValue.isInt64 || newValue.isNull)){
          accum.updated(f, BsonString("[N/A]"))
        } else {

          val next = extractValue(newValue)

          currentAggregate.map {
            aggregate =>
              val curr = extractValue(aggregate)

              (next.bType, curr.bType) match {
                case (BsonType.INT64, BsonType.INT64) =>
                  accum.updated(f, BsonInt64(curr.value.map(_.toLong).getOrElse(0L) + next.value.map(_.toLong).getOrElse(0L)))
                case _ =>
                  accum.updated(f, BsonDouble(curr.value.getOrElse(0d) + next.value.getOrElse(0d)))
              }
          }.getOrElse{
            // With no aggregate yet, the first value is stored as it is; a null value here throws.
            next match {
              case BoxedValue(Some(bi), BsonType.INT64) =>
                accum.updated(f, BsonInt64(bi.toLong))
              case BoxedValue(Some(bd), BsonType.DOUBLE) =>
                accum.updated(f, BsonDouble(bd))
              case _ =>
                throw new RuntimeException("Addition Line 28 - This shouldn't happened")
            }
          }
        }
    }
  }
}
