/*
 * Gathers every value of each field into a per-field BsonArray, lets a subclass reduce that
 * through complete, then emits each resulting value as an AggregateRecord under this operation's
 * column, dropping the field name.
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import ambience.etl.data.summaryOps.SummaryOperations.AggregateRecord
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonArray

/**
  * Collate operations may grow too large to fit into memory.
  */
abstract class CollateOperation extends SummaryOperation {

  override def aggregate(values: Observable[ETLRecord]): Observable[AggregateRecord] = {
    values
      .foldLeft(ETLRecord())(update)
      .map(complete)
      .flatMap{
        doc =>
          Observable.fromIterable(doc.to(LazyList).map{
            case (_, value: BsonValue) => AggregateRecord(column, value)
          })
      }

  }

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord =
    nextRecord.foldLeft(aggregateRecord){
      case (summary, (field, bsonValue)) =>

        // An existing array is appended to in place, so the accumulator's array is mutated rather
        // than replaced.
        val arr = summary.get[BsonArray](field).map{
          existing =>
            existing.add(bsonValue)
            existing
        }.getOrElse{
          val created = BsonArray()
          created.add(bsonValue)
          created
        }

        summary.updated(field, arr)
    }

  def complete(collated: ETLRecord): ETLRecord

}
