/*
 * Computes a per-field running minimum over ETL records for the "Min" summary column.
 * SummaryOperation.aggregate's fold calls update with the accumulated record and the next record,
 * and update returns the new accumulated record. A field keeps a numeric minimum until a
 * non-numeric value appears, and from then on it stays at the "[N/A]" marker.
 */
package ambience.etl.data.summaryOps
import ambience.etl.ETLRecord
import org.bson.BsonType
import org.mongodb.scala.bson.{BsonDouble, BsonInt64, BsonString, BsonValue}

object MinOperation extends SummaryOperation with NumericOperation {
  override val column: String = "Min"

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord = {
    nextRecord.foldLeft(aggregateRecord) {
      // Only fields present in nextRecord are visited, so fields that exist only in the
      // accumulator pass through unchanged.
      case (accum, (f, v)) =>
        val currentAggregate = readValue(accum, f)
        val newValue: BsonValue = readValue(nextRecord, f).getOrElse(BsonString("[N/A]"))

        if (currentAggregate == Some(BsonString("[N/A]"))) {
          // if currentAggregate is already "[N/A]" then we have seen non-numeric value and we should keep outputting "[N/A]"
          accum
        } else if (newValue == BsonString("[N/A]") || !(newValue.isDouble || newValue.isInt64 || newValue.isNull))
          // A field that readValue cannot read, or reads as a non-number (e.g. a timestamp), turns
          // the whole column to "[N/A]".
          accum.updated(f, BsonString("[N/A]"))
        else {
          val next = extractValue(newValue)

          currentAggregate
            .map { curr =>
              val curr2 = extractValue(curr)

              // An absent extracted value compares as 0. The minimum stays Int64 only when both
              // sides are Int64: a current Int64 5 against a Double 3.5 stores BsonDouble(3.5).
              if (next.value.getOrElse(0D) < curr2.value.getOrElse(0D)) {
                if (next.bType == BsonType.INT64 && curr2.bType == BsonType.INT64) {
                  accum.updated(f, BsonInt64(next.value.map(_.toLong).getOrElse(0L)))
                } else
                  accum.updated(f, BsonDouble(next.value.getOrElse(0D)))
              } else {
                accum
              }
            }
            .getOrElse {
              // The first value seen for a field seeds its minimum and keeps its own Int64 or
              // Double type.
              next match {
                case BoxedValue(Some(bi), BsonType.INT64) => accum.updated(f, BsonInt64(bi.toLong))
                case BoxedValue(Some(bd), BsonType.DOUBLE) => accum.updated(f, BsonDouble(bd))
                case _ => throw new RuntimeException("MinOperation Line 34 - This shouldn't happened")
              }
            }
        }
    }
  }
}
