/*
 * Counts, per field, how many folded records hold a non-null value, as the "Count" summary column.
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonInt64

object CountOperation extends SummaryOperation with LoggingHelper2 {

  override val column: String = "Count"

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord = nextRecord.foldLeft(aggregateRecord) { case (accum, (k, v)) =>
    // A field that is present but null still gets an entry, starting at 0.
    val newVal: Long = accum.get[BsonInt64](k).map(_.getValue).getOrElse(0L) + (if (v.isNull) 0L else 1L)

    accum.updated(k, newVal)
  }
}
