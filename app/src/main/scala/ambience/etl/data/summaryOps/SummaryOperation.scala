/*
 * Defines the shared shape of a summary column: each implementation supplies update, and aggregate
 * folds every record through it starting from an empty record. aggregate then emits one
 * AggregateRecord per field of the result, tagged with column and without the field name.
 */
package ambience.etl.data.summaryOps
import ambience.etl.data.summaryOps.SummaryOperations.AggregateRecord
import ambience.etl.ETLRecord
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

trait SummaryOperation {
  val column: String
  /**
   * An empty stream leaves the record empty, so nothing is emitted.
   */
  def aggregate(values: Observable[ETLRecord]): Observable[AggregateRecord] = {
    values
      .foldLeft(ETLRecord(): ETLRecord) { (aggregateRecord, nextRecord) =>
        update(aggregateRecord, nextRecord)
      }
      .flatMap(
        doc =>
          Observable.fromIterable(doc.to(LazyList).map {
            case (_, value: BsonValue) =>
              AggregateRecord(column, value)
          })
      )
  }

  def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord
}
