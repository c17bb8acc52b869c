package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import ambience.etl.data.summaryOps.SummaryOperations.AggregateRecord
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64

object CountMissingOperation extends SummaryOperation {

  override val column: String = "Missing"

  /**
   * Like SummaryOperation.aggregate, but the records are counted so that a field first seen in a
   * later record starts at the number of earlier records, which all lacked it.
   */
  override def aggregate(values: Observable[ETLRecord]): Observable[AggregateRecord] =
    values
      .foldLeft((0L, ETLRecord(): ETLRecord)) { case ((seen, aggregateRecord), nextRecord) =>
        val seeded = nextRecord.keys.filterNot(aggregateRecord.contains).foldLeft(aggregateRecord)(_.updated(_, seen))
        (seen + 1, update(seeded, nextRecord))
      }
      .flatMap { case (_, doc) => Observable.fromIterable(doc.to(LazyList).map { case (_, value) => AggregateRecord(column, value) }) }

  override def update(aggregateRecord: ETLRecord, nextRecord: ETLRecord): ETLRecord = {
    // Union of both key sets, so a field known only to the aggregate still gets incremented when
    // this record lacks it.
    val allFields: Seq[String] = (aggregateRecord.keySet ++ nextRecord.keySet).toList

    allFields.foldLeft(aggregateRecord) { case (accum, f) =>
      val currentV: Long = accum.get[BsonInt64](f).map(_.longValue()).getOrElse(0L)
      // Only an absent key counts as missing; a key holding null counts as present.
      val additional: Long = nextRecord.toMap.get(f) match {
        case Some(_) => 0L
        case _ => 1L
      }

      val finalV = currentV + additional

      accum.updated(f, finalV)
    }
  }
}
