/*
 * Adds a text description to each record by testing one numeric field against an ordered list of
 * threshold rules. The step's settings are stored as Info JSON: buildPanel shows them as an
 * editable form, and savePanel decodes the submitted form back into the step. At build time, each
 * mapping's test string is parsed into an operator and a number, and tests that can't be parsed
 * are logged and dropped. Each record's value is then checked against the tests in order, and the
 * first match's description is written to the output field.
 */
package ambience
package etl
package number

import ambience.bson._
import com.alvator.arch.LogMessage
import etl.serverui.{ PanelBuilder, PanelItem }
import scala.util.{ Failure, Success, Try }

import cats.implicits._
import io.circe._, io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{ BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonValue }
import org.mongodb.scala.bson.BsonString

import ambience.panel.Panel
import PanelItem._

object Describe extends PanelBuilder {
  val stepType = ETLStepType("number.Describe")

  type Op = (Double, Double) => Boolean

  /**
   * takeWhile stops at the first character outside this set, so "<=5" gives the prefix "<=", while
   * "=<5" gives "=<", which has no entry below and fails.
   */
  val PrefixChars = Set('<', '>', '=')

  // A test with no operator prefix always matches
  val PrefixOps = Map[String, Op](
    "<"  -> lt,
    "<=" -> lte,
    ">"  -> gt,
    ">=" -> gte,
    ""   -> default,
    "="  -> eq,
    "==" -> eq
  )

  /**
   * These defaults fill the form whenever the stored step JSON can't be decoded.
   */
  case class Info(
    numberField:    String        = "",
    mappings:       List[Mapping] = List(Mapping("<10", "Less Than 10")),
    outputField:    String        = "Description"
  )

  final case class Mapping(test: String, description: String)

  final case class Test(op: Op, double: Double, result: String)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If decoding fails, the defaults are used so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val numberField      = text("numberField", "Number Field", info.numberField)
    val numberTest       = text("test", "Test", "")
    val descriptionField = text("description", "Description", "")
    val blank            = Panel(List(numberTest, descriptionField))
    // Each saved mapping becomes one row of the repeating blank sub-panel, with test and
    // description fields.
    val multiPanel       = multi("mappings", "", blank, info.mappings.map { _.asJson})
    val outputField      = text("outputField",    "Output Field", info.outputField)

    Task(Panel(List(numberField, multiPanel, outputField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
     Task(
       results.as[Info].left.map{_.message}.map { info =>
         step.copy(json = info.asJson)
       }
     )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].left.map { err =>
      error(step, err)
    }.map { info =>
      run(cxt)(info)(_)
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // If either field name is blank, records pass through untouched.
    if (info.numberField.isEmpty || info.outputField.isEmpty)
      from
    else {
      // Tests are parsed once per stream, not once per record.
      Observable.fromTask(buildHandlers(cxt, info.mappings)).flatMap { handlers =>
        val ret = if (handlers.isEmpty) {
          cxt.logStart(from, LogMessage.Warn(s"No valid tests"))
        } else {
          val handler = combineHandlers(handlers) _

          from.map { doc =>
            // A missing field, a non-numeric value or no matching test all give None, and the
            // record is kept as it was.
            doc.get(info.numberField).flatMap(handler) match {
              case Some(s) => BsonETL.put(doc, info.outputField, BsonString(s))
              case None    => doc
            }
          }
        }

        ret.map { doc =>
          doc
        }
      }
    }

  /**
   * Order matters because only the first passing test counts: with tests "<10" then "", the Int32
   * value 15 becomes 15.0, fails "<10", and takes the description of "".
   */
  def combineHandlers(tests: List[Test])(v: BsonValue): Option[String] = {
    val optDouble = v match {
      case i: BsonInt32 => Some(i.getValue.toDouble)
      case l: BsonInt64 => Some(l.getValue.toDouble)
      case d: BsonDouble => Some(d.getValue)
      case dd: BsonDecimal128 => Some(dd.getValue.doubleValue())
      case _ => None
    }

    optDouble.flatMap { d =>
      tests.find { test =>
        test.op(d, test.double)
      }
    }.map(_.result)
  }

  def buildHandlers(cxt: Builder.Context, mappings: List[Mapping]): Task[List[Test]] =
    // flatten removes the tests that failed to parse and keeps the rest in their original order.
    Task.sequence(mappings.map(buildHandler(cxt))).map { _.flatten }

  def buildHandler(cxt: Builder.Context)(mapping: Mapping): Task[Option[Test]] =
    buildTest(mapping) match {
      case Success(test) =>
        Task.now(Some(test))
      case Failure(ex) =>
        cxt.logger.warnT(cxt.position, s"Can't parse ${mapping.test}: ${ex.getMessage}") map { _ =>
          None
        }
    }

  def buildTest(mapping: Mapping): Try[Test] =
    if (mapping.test.isEmpty)
      // An empty test uses default, so it matches every numeric value, and its 0 is never read.
      Success(Test(default, 0, mapping.description))
    else {
      val prefix = mapping.test.takeWhile(PrefixChars.contains)

      PrefixOps.get(prefix) match {
        case Some(op) =>
          val remainder = mapping.test.substring(prefix.length)

          Try(Test(op, remainder.toDouble, mapping.description))
        case None     => Failure(new RuntimeException(s"Unknown operation: $prefix"))
      }
    }

  def lt(lhs: Double, rhs: Double): Boolean  = lhs < rhs
  def lte(lhs: Double, rhs: Double): Boolean = lhs <= rhs
  def gt(lhs: Double, rhs: Double): Boolean  = lhs > rhs
  def gte(lhs: Double, rhs: Double): Boolean = lhs >= rhs
  def eq(lhs: Double, rhs: Double): Boolean  = lhs == rhs
  /**
   * It ignores both arguments.
   */
  def default(lhs: Double, rhs: Double): Boolean = true
}
