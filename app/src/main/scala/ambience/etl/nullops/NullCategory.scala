package ambience
package etl
package nullops

import scala.annotation.targetName
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

import com.alvator.arch.LogMessage
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

/** The null steps, and the replacing of null fields they share. */
object NullCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(NullToBoolean, NullToDecimal, NullToDouble, NullToInt, NullToLong, NullToString, NullsToBoolean,
      NullsToDecimal, NullsToDouble, NullsToInt, NullsToLong, NullsToString, RemoveNulls)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.null", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /** The top-level fields of the record whose whole name the regex matches. */
  def matchingFields(doc: ETLRecord, regex: Regex): List[String] =
    doc.keys.filter(k => regex.pattern.matcher(k).matches).toList

  /**
   * Every top-level field whose name the regex matches and whose value is null gets the value. A
   * regex that does not compile is logged as a warning and the records pass through unchanged.
   */
  def replaceNulls(cxt: Builder.Context, fieldRegex: String, value: BsonValue, from: Observable[ETLRecord]): Observable[ETLRecord] =
    Try(fieldRegex.r) match {
      case Success(regex) =>
        from.map { doc =>
          val nullFields = matchingFields(doc, regex).filter(field => doc.get(field).exists(_.isNull))
          nullFields.foldLeft(doc)((d, field) => d.updated(field, value))
        }
      case Failure(err) =>
        cxt.logStart(from, LogMessage.Warn(s"Invalid RegEx: $fieldRegex $err"))
    }

  // The same, in the forms the steps call it

  @targetName("replaceNullsFlow")
  def replaceNulls(cxt: Builder.Context, fieldRegex: String, value: BsonValue)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    replaceNulls(cxt, fieldRegex, value, from)

  @targetName("replaceNullsCxt")
  def replaceNulls(cxt: Builder.Context)(fieldRegex: String, value: BsonValue)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    replaceNulls(cxt, fieldRegex, value, from)
}
