/*
 * Reads a numeric field from every record in a stream, folds it into one aggregate (average,
 * maximum, median, minimum, sum, count, product, variance or standard deviation), then writes that
 * aggregate into each record. `build` decodes `Info` from the step's JSON and passes it to `run`.
 * `run` drains the input, calling the op's `accumulate` on each record and caching the record.
 * Once the input completes, it builds the op's inserter and replays the cached records through it.
 * Every op keeps mutable state, so `accumulate` calls must all come before `inserter`.
 * `buildPanel` and `savePanel` round-trip `Info` through a two-field text panel.
 */
package ambience.etl.number.decimalops

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.bson.Ordering.compare
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import org.bson.{BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.{BsonDecimal128 => BsonDecimal, BsonInt32 => BsonInt}

import scala.collection.mutable.{ListBuffer => MList}

/**
  * Retain an aggregate statistic on a field value across all documents
  */
abstract class DecimalRetain extends PanelBuilder {

  val stepType: ETLStepType

  /**
   * Called once per `run`, so each stream starts from an op with no accumulated state.
   */
  def buildOp(): DecimalRetainOp

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    DecimalRetain.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    DecimalRetain.savePanel(cxt, step, results)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a `BuildError` through `error(step)`. On success, `run` gets the
    // decoded `Info` and leaves its stream parameter open, which gives the flow.
    step.json.as[DecimalRetain.Info].bimap(err => error(step)(err), run)

  def run(info: DecimalRetain.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Records must be held back because the aggregate is only known after the last one has been
    // seen.
    val cache    = new RecordCache(1000)
    val op       = buildOp()
    // An empty `resultField` falls back to `field`, so the aggregate overwrites the source. For
    // example, `Info("price", "")` writes the result into "price".
    val resultField = if(info.resultField.nonEmpty) info.resultField else info.field
    // all records are cached while accumulating, then replayed through the inserter
    val inserter = from
      .mapEval(doc => { op.accumulate(info.field)(doc); cache.add(doc).map(_ => doc) })
      .completedL
      .map  (_   => op.inserter(resultField))
    // The inserter exists only after `completedL` finishes, so every `accumulate` call has run
    // before any cached record is read and rewritten.
    Observable.fromTask(inserter).flatMap(inserter =>
    cache.read().map       (inserter)
              .map       (doc => doc))
  }
}

object DecimalRetain {

  /**
   * The empty defaults give `buildPanel` blank text fields when the step's JSON does not decode.
   */
  final case class Info(field: String = "", resultField: String = "")

  /**
   * Running count and sum for `Avg`; it exists only after the first numeric value.
   */
  final case class AvgPair(count: Int, sum: BigDecimal)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption.getOrElse(Info())
    val field       = PanelItem.text("field",       "Field",        info.field)
    val result      = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure yields `Left` with circe's message. On success, the step's JSON is
    // replaced by the re-encoded `Info`.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  /**
   * With `None` every record passes through unchanged, so an input with no numeric values gains no
   * field.
   */
  private def optInsert(resultField: String, optValue: Option[BsonValue]): ETLRecord => ETLRecord =
    optValue match {
      case Some(v) => doc => insert(resultField, v)(doc)
      case None    => identity[ETLRecord]
    }

  private def insert(resultField: String, value: BsonValue)(doc: ETLRecord): ETLRecord =
    BsonETL.put(doc, resultField, value)

  /**
   * Only Int32, Int64, Double and Decimal128 values convert. A missing field or any other BSON
   * type gives `None`, and the ops skip that record.
   */
  private def getDecimal(doc: ETLRecord, field: String): Option[BigDecimal] =
    BsonETL.get(doc, field) match {
      case Some(value: BsonInt32)      => Some(BigDecimal(value.getValue))
      case Some(value: BsonInt64)      => Some(BigDecimal(value.getValue))
      case Some(value: BsonDouble)     => Some(BigDecimal(value.getValue))
      case Some(value: BsonDecimal128) => Some(BigDecimal(value.getValue.bigDecimalValue))
      case _                           => None
    }

  /**
   * Same types as `getDecimal`, but a Decimal128 is returned as it is rather than rebuilt.
   */
  private def getBsonDecimal(doc: ETLRecord, field: String): Option[BsonDecimal] =
    BsonETL.get(doc, field) match {
      case Some(value: BsonInt32)      => Some(BsonDecimal(value.getValue))
      case Some(value: BsonInt64)      => Some(BsonDecimal(value.getValue))
      case Some(value: BsonDouble)     => Some(BsonDecimal(value.getValue))
      case Some(value: BsonDecimal128) => Some(value)
      case _                           => None
    }

  class Avg extends DecimalRetainOp {

    var optPair: Option[AvgPair] = None

    def accumulate(field: String)(doc: ETLRecord): Unit =
      getBsonDecimal(doc, field) match {
        case Some(v) =>
          optPair match {
            // For values 2, 3 and 7 the pair ends as (3, 12), and the inserter writes 12 / 3 = 4.
            case Some(AvgPair(c, s)) => optPair = Some(AvgPair(c + 1, s + v.getValue.bigDecimalValue()))
            case None                => optPair = Some(AvgPair(    1,         v.getValue.bigDecimalValue()))
          }
        case _ =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      // `count` is at least 1 whenever a pair exists, so the division never sees zero.
      val optAvg = optPair.map(pair => BsonDecimal(pair.sum / pair.count))
      optInsert(resultField, optAvg)
    }

  }

  class Max() extends DecimalRetainOp {

    var optMax: Option[BsonValue] = None

    override def accumulate(field: String)(doc: ETLRecord): Unit =
      getBsonDecimal(doc, field) match {
        case Some(v) =>
          optMax match {
            // Only a strictly greater value replaces the current one, so on ties the first value
            // seen is kept.
            case Some(max) if compare(v, max) > 0 => optMax = Some(v)
            case None                             => optMax = Some(v)
            case _                                =>
          }
        case _ =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMax)
  }

  class Median() extends DecimalRetainOp {

    val values = new MList[BigDecimal]()

    override def accumulate(field: String)(doc: ETLRecord): Unit = {
      getBsonDecimal(doc, field) match {
        case Some(v) =>
          values += v.getValue.bigDecimalValue()
        case _       =>
      }
    }

    override def inserter(resultField: String): ETLRecord => ETLRecord = {
      // For [5, 1, 3, 8], sorting gives [1, 3, 5, 8] and half is 2. The size is even, so the
      // result is (3 + 5) / 2 = 4. For [1, 3, 5], half is 1 and the result is 3.
      val vector = values.toVector.sorted
      // Clearing empties the buffer, so a second `inserter` call finds no values and inserts
      // nothing.
      values.clear()
      val optMedian =
        if (vector.nonEmpty) {
          val half = (vector.size / 2)
          if (vector.size % 2 == 1) Some(BsonDecimal(vector(half)))
          else                      Some(BsonDecimal((vector(half - 1) + vector(half)) / 2.0))
        } else None
      optInsert(resultField, optMedian)
    }
  }

  class Min() extends DecimalRetainOp {

    var optMin: Option[BsonValue] = None

    override def accumulate(field: String)(doc: ETLRecord): Unit =
      getBsonDecimal(doc, field) match {
        case Some(v) =>
          optMin match {
            // Only a strictly smaller value replaces the current one, so on ties the first value
            // seen is kept.
            case Some(min) if compare(v, min) < 0 => optMin = Some(v)
            case None                             => optMin = Some(v)
            case _                                =>
          }
        case _ =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMin)
  }

  class Sum() extends DecimalRetainOp {
    /**
     * Starting at zero means the field is always written, as 0 when no numeric value was found.
     */
    var sum: BigDecimal = 0

    def accumulate(field: String)(doc: ETLRecord): Unit =
      getDecimal(doc, field) match {
        case Some(v) => sum += v
        case _       =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val decimal = BsonDecimal(sum)
      doc => insert(resultField, decimal)(doc)
    }
  }

  class Count() extends DecimalRetainOp {
    /**
     * Counts records whose field is numeric, not all records, and is written as an Int32 even when
     * it is zero.
     */
    var count: Int = 0

    def accumulate(field: String)(doc: ETLRecord): Unit =
      getDecimal(doc, field) match {
        case Some(_) => count += 1
        case _       =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val bi = BsonInt(count)
      doc => insert(resultField, bi)(doc)
    }
  }

  class Product() extends DecimalRetainOp {
    /**
     * Stays `None` until the first value, so no numeric values means no field rather than a
     * product of 1.
     */
    var optResult: Option[BigDecimal] = None

    def accumulate(field: String)(doc: ETLRecord): Unit =
      getDecimal(doc, field) match {
        case Some(v) =>
          optResult match {
            case Some(result) => optResult = Some(result * v)
            case None         => optResult = Some(v)
          }
        case _ =>
      }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      optInsert(resultField, optResult.map(BsonDecimal(_)))
    }
  }

  abstract class Variance() extends DecimalRetainOp {

    /**
     * `total` gives the mean, and `values` is kept for the second pass over deviations.
     */
    var total: BigDecimal = 0.0
    val values = new MList[BigDecimal]()

    def compute(): Option[BsonDecimal]

    override def accumulate(field: String)(doc: ETLRecord): Unit = {
      getBsonDecimal(doc, field) match {
        case Some(v) =>
          total += v.getValue.bigDecimalValue()
          values += v.getValue.bigDecimalValue()
        case _       =>
      }
    }

    override def inserter(resultField: String): ETLRecord => ETLRecord =
      optInsert(resultField, compute())
  }

  class PopulationVariance() extends Variance() {

    override def compute(): Option[BsonDecimal] = {
      val sz = values.size
      if(sz >= 1) {
        val mean           = total / sz
        // Squared deviations are summed as `Double`. For 2, 4 and 6 the mean is 4 and the sum is 4
        // + 0 + 4 = 8, so the result is 8 / 3 ≈ 2.667.
        val sumofdeviation = values.foldLeft(0.0)((a, v) => a + math.pow((v - mean).doubleValue(), 2.0))
        Some(BsonDecimal(sumofdeviation / sz))
      } else {
        None
      }
    }
  }

  class SampleVariance() extends Variance() {

    override def compute(): Option[BsonDecimal] = {
      val sz = values.size
      // the sample variance divides by (sz - 1), so it needs at least two values
      if (sz >= 2) {
        val mean = total / sz
        val sumofdeviation = values.foldLeft(0.0)((a, v) => a + math.pow((v - mean).doubleValue(), 2.0))
        // For the same values 2, 4 and 6, 8 / (3 - 1) = 4.
        Some(BsonDecimal(sumofdeviation / (sz - 1)))
      } else {
        None
      }
    }
  }

  class PopulationStdDev() extends PopulationVariance() {
    override def compute(): Option[BsonDecimal] =
      // The square root of the population variance, taken as a `Double`. For 2, 4 and 6 this is
      // √2.667 ≈ 1.633.
      super.compute().map(v => BsonDecimal(math.sqrt(v.getValue.doubleValue())))
  }

  class SampleStdDev() extends SampleVariance() {
    override def compute(): Option[BsonDecimal] =
      // The square root of the sample variance. For 2, 4 and 6 this is √4 = 2, and with fewer than
      // two values nothing is inserted.
      super.compute().map(v => BsonDecimal(math.sqrt(v.getValue.doubleValue())))
  }
}
