/*
 * Builds an ordered list of summary operations from boolean flags, and holds aggregate results as
 * sets of name/value pairs that can be merged and turned into ETL records.
 */
package ambience.etl.data.summaryOps

import ambience.etl.ETLRecord
import org.mongodb.scala.bson.BsonValue

case class SummaryOperations(operations: List[SummaryOperation])
object SummaryOperations {
  import scala.collection.mutable.{ListBuffer => MList}
  case class AggregateTypes(
      toSum: Boolean        = false,
      toCount: Boolean      = true,
      toCountMissing: Boolean = false,
      toMax: Boolean        = false,
      toMin: Boolean        = false,
      toMean: Boolean       = false
  )

  /**
   * Operations are appended in a fixed order (count, count-missing, sum, max, min), and the
   * default flags give just List(CountOperation).
   */
  def fromAggregateTypes(types: AggregateTypes): SummaryOperations = {
    val ops = MList[SummaryOperation]()
    if (types.toCount) ops += CountOperation
    if (types.toCountMissing) ops += CountMissingOperation
    if (types.toSum) ops += AdditionOperation
    if (types.toMax) ops += MaxOperation
    if (types.toMin) ops += MinOperation
    SummaryOperations(ops.toList)
  }

  case class AggregateRecord(fields: Set[(String, BsonValue)]) {
    import org.mongodb.scala.bson._

    def merge(additional: AggregateRecord): AggregateRecord = {
      // Set union collapses identical pairs, but the same name with two different values keeps
      // both pairs.
      this.copy(fields = fields ++ additional.fields)
    }
    def toETLRecord(): ETLRecord = ETLRecord(fields)
  }
  object AggregateRecord {
    def apply(name: String, value: BsonValue): AggregateRecord = apply(Set((name, value)))
  }
}
