/*
 * Computes one aggregate of a numeric field over a whole record stream and writes that aggregate
 * into every record. The abstract step decodes an Info (source field, result field) from the step
 * JSON, builds an operator with buildOp, and feeds each record to its accumulate method while
 * caching the record. Once the input completes, the operator's inserter is applied to each cached
 * record as it is read back, so no record is emitted before the input ends. The companion holds
 * the edit panel for the two fields, the numeric readers, and the operators, each of which keeps
 * mutable state for a single run.
 */
package ambience.etl.number.floatops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, RecordCache}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.bson.Ordering.compare
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonInt64, BsonValue}
import FloatRetain._

import scala.collection.mutable.ListBuffer

abstract class FloatRetain extends PanelBuilder {
  val stepType: ETLStepType

  def buildOp(): FloatRetainOp

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = FloatRetain.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    FloatRetain.savePanel(cxt, step, results)
  }

  /**
   * A JSON decode failure becomes a Left built by error; otherwise the result is a function from
   * the input observable to the output observable.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json

    json.as[Info]
      .bimap(error(step, _), info => from => run(info)(from))
  }

  def run(info: Info)(from: Observable[ETLRecord]) = {
    val cache = new RecordCache(1000)
    // A new operator is built for each run because operators hold mutable totals, and sharing one
    // would mix values across streams.
    val op = buildOp()

    // An empty result field means the aggregate overwrites the source field: Info("price", "")
    // writes into "price".
    val resultField =
      if (info.resultField.nonEmpty) info.resultField
      else info.field

    // All records are cached while accumulating; once the input completes,
    // the result is inserted into each cached record.
    for {
      // This Task finishes only after the whole input has been accumulated, so the inserter is
      // built from final totals before any cached record is read.
      inserter <- Observable.fromTask {
        from
          .mapEval { doc =>
            op.accumulate(info.field)(doc)
            cache.add(doc).map(_ => doc)
          }
          .completedL
          .map { _ => op.inserter(resultField) }
      }

      doc <- cache.read().map(inserter)
    } yield doc
  }
}

object FloatRetain {
  final case class Info(field: String = "", resultField: String = "")
  final case class AvgPair(count: Int, sum: Double)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("field", "Field", info.field)
    val result = PanelItem.text("resultField", "Result Field", info.resultField)

    Task(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  /**
   * With no value, the record passes through unchanged, so an operator that saw no numbers adds no
   * field.
   */
  private def optInsert(resultField: String, optValue: Option[BsonValue]) =
    optValue match {
      case Some(v) => insert(resultField, v) _
      case None => identity[ETLRecord] _
    }

  private def insert(resultField: String, value: BsonValue)(doc: ETLRecord): ETLRecord = {
    BsonETL.put(doc, resultField, value)
  }

  /**
   * Int32, Int64 and Double all read as Double; a missing field or any other BSON type gives None,
   * so that record is skipped.
   */
  private def getFloat(doc: ETLRecord, field: String) = {
    BsonETL.get(doc, field) match {
      case Some(value: BsonInt32) => Some(value.getValue.toDouble)
      case Some(value: BsonInt64) => Some(value.getValue.toDouble)
      case Some(value: BsonDouble) => Some(value.getValue)
      case _ => None
    }
  }

  /**
   * Returns the same numbers as getFloat, wrapped as BsonDouble, which the min and max comparisons
   * need.
   */
  private def getBsonDouble(doc: ETLRecord, field: String) = {
    BsonETL.get(doc, field) match {
      case Some(value: BsonInt32) => Some(BsonDouble(value.getValue))
      case Some(value: BsonInt64) => Some(BsonDouble(value.getValue.toDouble))
      case Some(value: BsonDouble) => Some(value)
      case _ => None
    }
  }

  //----- operators
  class Avg extends FloatRetainOp {
    var optPair: Option[AvgPair] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getBsonDouble(doc, field)) {
        optPair =
          optPair match {
            // Example: the values 2, 4 and 9 give AvgPair(3, 15), and inserter writes 15 / 3 =
            // 5.0.
            case Some(AvgPair(count, sum)) =>
              Some(AvgPair(count + 1, sum + v.getValue))

            case None => Some(AvgPair(1, v.getValue))
          }
      }
    }

    def inserter(resultField: String) = {
      val optAvg =
        for (AvgPair(count, sum) <- optPair)
          yield BsonDouble(sum / count)

      optInsert(resultField, optAvg)
    }
  }

  class Max extends FloatRetainOp {
    var optMax: Option[BsonValue] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getBsonDouble(doc, field)) {
        optMax =
          optMax match {
            case Some(max) =>
              // Because the test is strictly greater, the first of several equal maxima is kept.
              if (compare(v, max) > 0) Some(v)
              else optMax

            case _ => Some(v)
          }
      }
    }

    def inserter(resultField: String) = optInsert(resultField, optMax)
  }

  class Median extends FloatRetainOp {
    val values = new ListBuffer[Double]()

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getBsonDouble(doc, field))
        values += v.getValue
    }

    def inserter(resultField: String) = {
      // The buffer is sorted into a copy and then cleared. For [7, 1, 5, 3], half is 2 and the
      // result is (3 + 5) / 2 = 4.0; for [5, 1, 3] it is vector(1) = 3.
      val vector = values.toVector.sorted
      values.clear()

      val optMedian: Option[BsonValue] =
        if (vector.nonEmpty) {
          val half = vector.size / 2

          if (vector.size % 2 == 1) Some(BsonDouble(vector(half)))
          else Some(BsonDouble((vector(half - 1) + vector(half)) / 2.0))
        } else None

      optInsert(resultField, optMedian)
    }
  }

  class Min extends FloatRetainOp {
    var optMin: Option[BsonValue] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getBsonDouble(doc, field)) {
        optMin =
          optMin match {
            case Some(min) =>
              if (compare(v, min) < 0) Some(v)
              else optMin

            case _ => Some(v)
          }
      }
    }

    def inserter(resultField: String) = optInsert(resultField, optMin)
  }

  class Sum extends FloatRetainOp {
    var sum: Double = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getFloat(doc, field)) {
        sum += v
      }
    }

    /**
     * Sum always inserts a value, 0.0 when no numbers were seen, unlike Avg, which inserts
     * nothing.
     */
    def inserter(resultField: String) = {
      val bd = BsonDouble(sum)
      insert(resultField, bd) _
    }
  }

  class Count extends FloatRetainOp {
    var count: Int = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      // Only records whose field reads as a number are counted; the result is a BsonInt32, 0 when
      // none.
      for (_ <- getFloat(doc, field)) {
        count += 1
      }
    }

    def inserter(resultField: String) = {
      val bi = BsonInt32(count)
      insert(resultField, bi) _
    }
  }

  class Product extends FloatRetainOp {
    /**
     * The product stays None until the first number arrives, so an input with no numbers inserts
     * nothing rather than 1.
     */
    var optResult: Option[Double] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getFloat(doc, field)) {
        optResult =
          optResult match {
            case Some(result) => Some(result * v)
            case None => Some(v)
          }
      }
    }

    def inserter(resultField: String) =
      optInsert(resultField, optResult.map(BsonDouble(_)))
  }

  /**
   * Every value is kept because the squared deviations need the mean, which is known only once the
   * input ends.
   */
  abstract class Variance extends FloatRetainOp {
    var total: Double = 0
    val values = new ListBuffer[Double]()

    def compute(): Option[BsonDouble]

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      for (v <- getBsonDouble(doc, field)) {
        total += v.getValue
        values += v.getValue
      }
    }

    def inserter(resultField: String) =
      optInsert(resultField, compute())
  }

  class PopulationVariance extends Variance {
    def compute() = {
      val sz = values.size

      if (sz >= 1) {
        val mean = total / sz

        // Example: for 2, 4 and 6 the mean is 4 and the squared deviations sum to 8, so this gives
        // 8 / 3 ≈ 2.667, and the sample version gives 8 / 2 = 4.
        val sumofdeviation = values.foldLeft(0.0) { case (a, v) => a + Math.pow(v - mean, 2) }
        Some(BsonDouble(sumofdeviation / sz))
      } else None
    }
  }

  class SampleVariance extends Variance {
    def compute() = {
      val sz = values.size

      // At least two values are needed because the sum is divided by sz - 1.
      if (sz >= 2) {
        val mean = total / sz

        val sumofdeviation = values.foldLeft(0.0) { case (a, v) => a + Math.pow(v - mean, 2) }
        Some(BsonDouble(sumofdeviation / (sz - 1)))
      } else None
    }
  }

  class PopulationStdDev extends PopulationVariance {
    /**
     * Takes the square root of the population variance; None from the parent stays None.
     */
    override def compute() = super.compute().map { v => BsonDouble(math.sqrt(v.getValue)) }
  }

  class SampleStdDev extends SampleVariance {
    override def compute() = super.compute().map { v => BsonDouble(math.sqrt(v.getValue)) }
  }
}
