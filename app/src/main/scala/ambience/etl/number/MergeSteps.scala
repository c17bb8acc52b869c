/*
 * Merges each group of records into one record whose chosen field holds a statistic of the group's
 * numbers. Each operation follows three steps: initResult seeds a result from the group's key
 * record, updateResult takes in each Number found, and buildRecordResult writes the outcome onto
 * the key. DoubleMerge keeps every value as a double and leaves the arithmetic to compute, backed
 * by Stats. ExtremeMerge keeps only the running largest or smallest value, in its own BSON type.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.number.FieldValue.Number
import ambience.etl.number.MergeOperation.{Info, MergeResult}
import com.alvator.bson.Ordering
import monix.reactive.observables.GroupedObservable
import org.mongodb.scala.bson.{BsonDouble, BsonNumber}

/** The numbers of one group, read as doubles. */
final case class DoublesResult(key: ETLRecord, values: Vector[Double]) extends MergeResult

/**
 * Records that are the same but for the field merge into one, whose field holds a statistic of
 * their values as a double; a group without a number in the field keeps no field. A result that
 * overflows the double range fails the run.
 */
abstract class DoubleMerge extends MergeOperation[DoublesResult] {
  /**
   * None leaves the field off the merged record; each compute here gives None only for an empty
   * vector.
   */
  def compute(values: Vector[Double]): Option[Double]

  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): DoublesResult = DoublesResult(go.key, Vector.empty)

  def updateResult(n: Number, result: DoublesResult): DoublesResult =
    // Every value stays in memory until the group ends, because median and variance need them all;
    // doubleValue can round large Int64 or Decimal128 values.
    result.copy(values = result.values :+ n.value.doubleValue)

  def buildRecordResult(info: Info, result: DoublesResult): ETLRecord =
    compute(result.values) match {
      // Each computed value passes through testDouble before it is written; e.g. SumMerge over
      // 1e308 and 1e308 yields Infinity here.
      case Some(v) => BsonETL.put(result.key, info.field, BsonDouble(testDouble(v)))
      case None    => result.key
    }
}

private[number] object Stats {
  /**
   * E.g. 2, 4 and 9 give 15 / 3 = 5.
   */
  def mean(vs: Vector[Double]): Option[Double] = Option.when(vs.nonEmpty)(vs.sum / vs.size)

  /** Population variance: the mean squared distance from the mean. */
  def variance(vs: Vector[Double]): Option[Double] =
    // Divides by n, not n - 1: for 2, 4 and 9 with mean 5 the squares are 9, 1 and 16, giving 26 /
    // 3 ≈ 8.67.
    mean(vs).map(m => vs.map(v => (v - m) * (v - m)).sum / vs.size)

  /**
   * Sorts a copy. An even count averages the two middle values: 1, 3, 8, 10 gives (3 + 8) / 2 =
   * 5.5. An odd count takes the middle one: 1, 3, 8 gives 3.
   */
  def median(vs: Vector[Double]): Option[Double] = Option.when(vs.nonEmpty) {
    val sorted = vs.sorted
    val mid    = sorted.size / 2
    if (sorted.size % 2 == 1) sorted(mid) else (sorted(mid - 1) + sorted(mid)) / 2
  }
}

object SumMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.SumMerge")
  /**
   * Option.when leaves an empty group without the field rather than writing 0.
   */
  def compute(values: Vector[Double]): Option[Double] = Option.when(values.nonEmpty)(values.sum)
}

object ProductMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.ProductMerge")
  /**
   * An empty group gives None; a single value is kept as it is.
   */
  def compute(values: Vector[Double]): Option[Double] = values.reduceOption(_ * _)
}

object AverageMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.AverageMerge")
  def compute(values: Vector[Double]): Option[Double] = Stats.mean(values)
}

object MedianMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.MedianMerge")
  def compute(values: Vector[Double]): Option[Double] = Stats.median(values)
}

object VarianceMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.VarianceMerge")
  def compute(values: Vector[Double]): Option[Double] = Stats.variance(values)
}

object StandardDeviationMerge extends DoubleMerge {
  val stepType: ETLStepType = ETLStepType("number.StandardDeviationMerge")
  /**
   * Square root of the population variance, so 2, 4 and 9 give √(26 / 3) ≈ 2.94.
   */
  def compute(values: Vector[Double]): Option[Double] = Stats.variance(values).map(math.sqrt)
}

/** The largest (or smallest) number of a group, kept in its own type. */
final case class ExtremeResult(key: ETLRecord, value: Option[BsonNumber]) extends MergeResult

abstract class ExtremeMerge(keepLarger: Boolean) extends MergeOperation[ExtremeResult] {
  def initResult(go: GroupedObservable[ETLRecord, ETLRecord]): ExtremeResult = ExtremeResult(go.key, None)

  def updateResult(n: Number, result: ExtremeResult): ExtremeResult = result.value match {
    case Some(v) =>
      val c = Ordering.compare(n.value, v)
      // Strict comparison, so a value equal to the one held leaves the first one in place.
      if ((keepLarger && c > 0) || (!keepLarger && c < 0)) result.copy(value = Some(n.value)) else result
    // The first number of a group is kept unconditionally.
    case None => result.copy(value = Some(n.value))
  }

  def buildRecordResult(info: Info, result: ExtremeResult): ETLRecord =
    // A group with no number gives back its key record without the field.
    result.value.fold(result.key)(v => BsonETL.put(result.key, info.field, v))
}

object MaxMerge extends ExtremeMerge(keepLarger = true) {
  val stepType: ETLStepType = ETLStepType("number.MaxMerge")
}

object MinMerge extends ExtremeMerge(keepLarger = false) {
  val stepType: ETLStepType = ETLStepType("number.MinMerge")
}
