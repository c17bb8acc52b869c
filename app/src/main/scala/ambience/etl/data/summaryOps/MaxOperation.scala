/*
 * Tracks the largest numeric value of each field across records, using readValue and extractValue
 * from NumericOperation to read and unbox values. A new maximum is stored as Int64 only when both
 * it and the old value are Int64, and as Double otherwise. A value that is not numeric, or that
 * readValue cannot read, marks the field "[N/A]".
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import com.alvator.arch.LoggingHelper2
import org.bson.BsonType
import org.mongodb.scala.bson.{BsonDouble, BsonInt64, BsonString, BsonValue}

object MaxOperation extends SummaryOperation with LoggingHelper2 with NumericOperation {

  override val column: String = "Max"

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord = nextRecord.foldLeft(aggregateRecord){ case (accum, (f, value)) =>

    val currentAggregate: Option[BsonValue] = readValue(accum, f)
    val newValue: BsonValue = readValue(nextRecord, f).getOrElse(BsonString("[N/A]"))

    currentAggregate match {
      case _ if currentAggregate == Some(BsonString("[N/A]")) =>
        // if an existing aggregate field is of String type,
        // once a non numerical value is found, stop all comparison operations
        accum

      // Nulls pass this guard, and Double and Int64 are the only other types that reach the
      // comparison.
      case _ if newValue == BsonString("[N/A]") || !(newValue.isDouble || newValue.isInt64 || newValue.isNull) =>
        accum.updated(f, BsonString("[N/A]"))

      case _ =>
        val next: BoxedValue = extractValue(newValue)

        currentAggregate.map{ curr =>
          val curr2 = extractValue(curr)

          log.info(s"comparing ${next.value} to ${curr2.value}")
          // An empty value compares as 0. For example, Int64 5 against Double 3.5 stores Double
          // 5.0.
          if (next.value.getOrElse(0d) > curr2.value.getOrElse(0d)){

            if (next.bType == BsonType.INT64 && curr2.bType == BsonType.INT64)
              accum.updated(f, BsonInt64(next.value.map(_.toLong).getOrElse(0L)))
            else
              accum.updated(f, BsonDouble(next.value.getOrElse(0d)))

          } else
            accum
        }.getOrElse {
          // The first numeric value seen for a field sets the aggregate and keeps its own type.
          next match {
            case BoxedValue(Some(d), typ) if typ == BsonType.INT64 => accum.updated(f, BsonInt64(d.toLong))
            case BoxedValue(Some(d), typ) if typ == BsonType.DOUBLE => accum.updated(f, BsonDouble(d))
            case _ =>
              throw new RuntimeException("MaxOperation Line 35 - This shouldn't happened")
          }
        }
    }
  }
}
