/*
 * Computes one aggregate (maximum, minimum, sum, count or product) of an integer field over a
 * whole record stream and writes it into every record. Subclasses supply a fresh LongRetainOp
 * through buildOp. build decodes the step's Info and returns run as the flow. run feeds each
 * record to the op's accumulate while caching it. Once the source completes, it asks the op for an
 * inserter and replays the cache through it.
 */
package ambience
package etl
package number
package longops

import cats.implicits._
import com.alvator.bson.{ Ordering => BsonOrdering }
import ambience.bson.BsonETL
import ambience.panel.Panel
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

abstract class LongRetain extends PanelBuilder {
  import LongRetain._

  val stepType: ETLStepType

  /**
   * Called once per run, so each stream starts with fresh accumulators.
   */
  def buildOp(): LongRetainOp

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = LongRetain.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    LongRetain.savePanel(cxt, step, results)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error; success yields the partially applied
    // run(info) as the flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(info)(_))

  // Caches every record while the op accumulates, then replays the cache with the result inserted.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val cache = new RecordCache(1000)
    val op = buildOp()
    // An empty resultField makes the aggregate go into the source field itself, e.g. field "price"
    // with no result field writes to "price".
    val resultField = if (info.resultField.nonEmpty) info.resultField else info.field
    val inserter = from.mapEval { doc =>
      op.accumulate(info.field)(doc)
      cache.add(doc).map(_ => doc)
    }.completedL.map(_ => op.inserter(resultField))
    Observable.fromTask(inserter).flatMap { ins =>
      cache.read().map(ins).map(doc => doc)
    }
  }
}

object LongRetain {
  final case class Info(field: String = "", resultField: String = "")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to empty field names instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val result = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Decode errors are returned as their message; on success the step's JSON is replaced with the
    // re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  class Max() extends LongRetainOp {
    var optMax: Option[BsonValue] = None

    /**
     * Int32 values are widened to Int64 so both kinds compare under BsonOrdering; missing or
     * non-integer fields are skipped.
     */
    def accumulate(field: String)(doc: ETLRecord): Unit = getBsonInt64(doc, field) match {
      case Some(v) =>
        optMax match {
          case Some(max) => if (BsonOrdering.compare(v, max) > 0) optMax = Some(v)
          case None      => optMax = Some(v)
        }
      case None => ()
    }

    /**
     * If no integer value was seen, the inserter is identity and records pass through unchanged.
     */
    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMax)
  }

  class Min() extends LongRetainOp {
    var optMin: Option[BsonValue] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = getBsonInt64(doc, field) match {
      case Some(v) =>
        optMin match {
          case Some(min) => if (BsonOrdering.compare(v, min) < 0) optMin = Some(v)
          case None      => optMin = Some(v)
        }
      case None => ()
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMin)
  }

  class Sum() extends LongRetainOp {
    /**
     * Starts at zero, so a result is always inserted: values 3 and 4 write Int64 7, and no values
     * write 0.
     */
    var sum: Long = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = getLong(doc, field) match {
      case Some(v) => sum = sum + v
      case None    => ()
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val bi = BsonInt64(sum)
      insert(resultField, bi)(_)
    }
  }

  class Count() extends LongRetainOp {
    /**
     * Counts only records whose field holds an Int32 or Int64; the result is written as Int32, 0
     * included.
     */
    var count: Int = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = getLong(doc, field) match {
      case Some(_) => count = count + 1
      case None    => ()
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val bi = BsonInt32(count)
      insert(resultField, bi)(_)
    }
  }

  class Product() extends LongRetainOp {
    /**
     * Unlike Sum there is no seed: values 2, 3, 4 give 24, and no values leave records untouched.
     */
    var optResult: Option[Long] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = getLong(doc, field) match {
      case Some(v) =>
        optResult match {
          case Some(result) => optResult = Some(result * v)
          case None         => optResult = Some(v)
        }
      case None => ()
    }

    def inserter(resultField: String): ETLRecord => ETLRecord =
      optInsert(resultField, optResult.map(r => BsonInt64(r)))
  }

  private def optInsert(resultField: String, optValue: Option[BsonValue]): ETLRecord => ETLRecord =
    optValue match {
      case Some(v) => insert(resultField, v)(_)
      case None    => identity
    }

  private def insert(resultField: String, value: BsonValue)(doc: ETLRecord): ETLRecord =
    BsonETL.put(doc, resultField, value)

  /**
   * Doubles, strings and absent fields yield None, so the ops ignore those records.
   */
  private def getLong(doc: ETLRecord, field: String): Option[Long] = BsonETL.get(doc, field) match {
    case Some(v: BsonInt32) => Some(v.getValue)
    case Some(v: BsonInt64) => Some(v.getValue)
    case _                  => None
  }

  private def getBsonInt64(doc: ETLRecord, field: String): Option[BsonInt64] =
    BsonETL.get(doc, field) match {
      case Some(v: BsonInt32) => Some(BsonInt64(v.getValue))
      case Some(v: BsonInt64) => Some(v)
      case _                  => None
    }

}
