/*
 * Computes one integer aggregate (maximum, minimum, sum, count or product) over a field of every
 * record in a stream and writes it into each record. A subclass supplies the step type and an
 * IntRetainOp. run feeds each record to that op's accumulate while storing the record in a cache.
 * Only once the upstream completes does it ask the op for an inserter and replay the cached
 * records through it. buildPanel and savePanel read and write the same Info settings as the step's
 * JSON.
 */
package ambience.etl.number.integerops

import ambience.bson.BsonETL
import ambience.etl.{BuildError, Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType, RecordCache}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.bson.Ordering
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonValue}

/** Passes all records through unmodified an then inserts a field with a value calculated from the set of all records
  * passed through.  For example summing the value of all incoming "amount" fields and inserting into "total" field.
  */
abstract class IntRetain extends PanelBuilder {
  import IntRetain._

  val stepType: ETLStepType

  def buildOp(): IntRetainOp

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = IntRetain.buildPanel(cxt, step)

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    IntRetain.savePanel(cxt, step, results)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decodes the step's JSON into Info; a decoding failure becomes a BuildError, otherwise the
    // result is run partially applied to that Info.
    step.json.as[Info].bimap(error(step, _), info => run(info) _)

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val cache: RecordCache = new RecordCache(1000)
    // A fresh op per run, so its mutable totals start empty for each stream.
    val op                 = buildOp()
    // An empty resultField means the aggregate overwrites the source field: Sum over "amount" with
    // resultField "" replaces each record's "amount" with the total.
    val resultField: String = if (info.resultField.nonEmpty) info.resultField else info.field

    val inserter: Task[ETLRecord => ETLRecord] =
      from
        .mapEval { doc =>
          op.accumulate(info.field)(doc)
          cache.add(doc) map (_ => doc)
        }
        .completedL
        .map(_ => op.inserter(resultField))

    // No record is emitted until every upstream record has been accumulated; records are then
    // replayed from the cache with the result inserted.
    Observable.fromTask(inserter) flatMap { ins => cache.read() map ins map (doc => doc) }
  }
}

object IntRetain {
  final case class Info(field: String = "", resultField: String = "")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode fall back to empty fields, so the panel still opens.
    val info   = step.json.as[Info].toOption getOrElse Info()
    val field  = PanelItem.text("field", "Field", info.field)
    val result = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  class Max extends IntRetainOp {
    var optMax: Option[BsonValue] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      BsonETL.get(doc, field) match {
        // Only BsonInt32 values take part; any other type or a missing field is skipped. The first
        // integer seen becomes the initial maximum.
        case Some(v: BsonInt32) =>
          optMax match {
            case Some(max) if Ordering.compare(v, max) > 0 => optMax = Some(v)
            case None                                       => optMax = Some(v)
            case _                                          => ()
          }
        case _ => ()
      }
    }

    /**
     * With no integer seen, the inserter is the identity and records pass through unchanged.
     */
    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMax)
  }

  class Min extends IntRetainOp {
    var optMin: Option[BsonValue] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      BsonETL.get(doc, field) match {
        case Some(v: BsonInt32) =>
          optMin match {
            case Some(min) if Ordering.compare(v, min) < 0 => optMin = Some(v)
            case None                                       => optMin = Some(v)
            case _                                          => ()
          }
        case _ => ()
      }
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optMin)
  }

  class Sum extends IntRetainOp {
    /**
     * Starts at 0, so a stream with no integers still gets 0 inserted. Int addition wraps on
     * overflow.
     */
    var sum: Int = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      BsonETL.get(doc, field) match {
        case Some(v: BsonInt32) => sum += v.getValue
        case _                  => ()
      }
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val bi: BsonInt32 = BsonInt32(sum)
      insert(resultField, bi)
    }
  }

  class Count extends IntRetainOp {
    var count: Int = 0

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      BsonETL.get(doc, field) match {
        // Counts only records whose field holds a BsonInt32: values 3, "x", 5 give 2.
        case Some(_: BsonInt32) => count += 1
        case _                  => ()
      }
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = {
      val bi: BsonInt32 = BsonInt32(count)
      insert(resultField, bi)
    }
  }

  class Product extends IntRetainOp {
    /**
     * None until the first integer, so no integers leave records unchanged, while 2, 3, 4 give 24.
     */
    var optResult: Option[Int] = None

    def accumulate(field: String)(doc: ETLRecord): Unit = {
      BsonETL.get(doc, field) match {
        case Some(v: BsonInt32) =>
          optResult match {
            case Some(result) => optResult = Some(result * v.getValue)
            case None         => optResult = Some(v.getValue)
          }
        case _ => ()
      }
    }

    def inserter(resultField: String): ETLRecord => ETLRecord = optInsert(resultField, optResult map (r => BsonInt32(r)))

  }

  private def optInsert(resultField: String, optValue: Option[BsonValue]): ETLRecord => ETLRecord = {
    optValue match {
      case Some(v) => insert(resultField, v)
      // No value means no field is added.
      case None    => identity[ETLRecord]
    }
  }
  private def insert(resultField: String, value: BsonValue)(doc: ETLRecord): ETLRecord =
    BsonETL.put(doc, resultField, value)

}
