/*
 * Emits each field name found in any record once, in first-seen order, as a "Field" row.
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import ambience.etl.data.summaryOps.SummaryOperations.AggregateRecord
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object FieldOperation extends SummaryOperation {
  override val column: String = "Column"

  override def aggregate(values: Observable[ETLRecord]): Observable[AggregateRecord] = {
    // The whole stream is buffered into one list, so nothing is emitted until the source
    // completes.
    val distincted = values.flatMap(rec =>  Observable.fromIterable(rec.toMap.keys)).toListL.map(_.distinct)

    Observable.fromTask(distincted).flatMap(Observable.fromIterable).map { f =>
      AggregateRecord("Field", BsonString(f))
    }
  }

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord =
    aggregateRecord
}
