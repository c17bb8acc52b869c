/*
 * Grouped number statistics computed as a MongoDB aggregation, with every record kept and given
 * its group's result. Each object names its step type and a group accumulator. The $push ones
 * collect the group's values into an array, and their convertResult turns that array into one
 * number through the $addFields stage from pushedResult. DoubleRetainOperation accepts only finite
 * values and writes results as doubles. Before the records are read back it checks the aggregation
 * collection for an infinite result. MedianRetain leaves the array in place and takes the median
 * in Scala while reading back.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.number.RetainOperation.Info
import com.alvator.mongodb.RichMongoCollection
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDouble, BsonInt32, BsonNumber, BsonString}

import scala.jdk.CollectionConverters._

/**
 * Every record is kept, and gets in the output field a statistic, as a double, of the field's
 * numbers over the records of its group (records with the same group field value). A result that
 * overflows the double range fails the run.
 */
abstract class DoubleRetainOperation extends RetainOperation {
  /**
   * Target type of the $convert built by pushedResult, so integer results such as a product of
   * Int32 values come out as doubles.
   */
  val convert: String = "double"

  /**
   * The check goes through doubleValue, so any numeric BSON type passes when its double form is
   * finite, and NaN or ±Infinity gives Left with the message.
   */
  def valid(fieldValue: BsonNumber): Either[String, Unit] = {
    val d = fieldValue.doubleValue
    if (d.isNaN || d.isInfinite) Left(s"$fieldValue is not a finite number") else Right(())
  }

  /**
   * Stores the double form of the value, so Int32 7 is written as 7.0.
   */
  def convertValue(field: String, doc: ETLRecord, value: BsonNumber): ETLRecord =
    BsonETL.put(doc, field, BsonDouble(value.doubleValue))

  /**
   * infinityCheck runs first, and the records are only read back when it finds no overflow; two
   * values of 1e308 summed give Infinity and fail the stream here.
   */
  override def doAfterAggregation(info: Info, col: RichMongoCollection, aggCollection: String): Observable[ETLRecord] =
    infinityCheck(aggCollection).flatMap { overflow =>
      if (overflow) Observable.raiseError(new ArithmeticException("float overflow"))
      else super.doAfterAggregation(info, col, aggCollection)
    }

  /** The group's values, pushed into an array, made one number by the expression over "$result". */
  def pushedResult(expression: ETLRecord): ETLRecord = {
    // Converting after the expression means [2, 3] multiplied gives 6.0, not the Int32 6.
    val c = ETLRecord("$convert" -> ETLRecord("input" -> expression, "to" -> convert))
    // Overwrites "result", which holds the pushed array, with the single number derived from it.
    ETLRecord("$addFields" -> ETLRecord("result" -> c))
  }
}

private[number] object RetainExpressions {
  /**
   * Mean of the pushed array, reused inside variance as the centre each value's distance is taken
   * from.
   */
  val average: ETLRecord = ETLRecord("$avg" -> "$result")

  /** Population variance: the mean of the squared distances from the mean. */
  val variance: ETLRecord = ETLRecord("$avg" -> ETLRecord("$map" -> ETLRecord(
    "input" -> "$result",
    "as"    -> "x",
    "in"    -> ETLRecord("$pow" -> BsonArray.fromIterable(Seq(
      ETLRecord("$subtract" -> BsonArray.fromIterable(Seq(BsonString("$$x"), average.toBsonDocument))).toBsonDocument,
      BsonInt32(2))))
  )))
}

object SumRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.SumRetain")
  val accumulator: String   = "$sum"
}

object AverageRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.AverageRetain")
  val accumulator: String   = "$avg"
}

object MaxRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.MaxRetain")
  val accumulator: String   = "$max"
}

object MinRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.MinRetain")
  val accumulator: String   = "$min"
}

object ProductRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.ProductRetain")
  val accumulator: String   = "$push"

  /**
   * Multiplies left to right from 1: [2, 3, 4] gives 1·2·3·4 = 24, converted to 24.0; an empty
   * array leaves the initial 1.
   */
  override def convertResult(): ETLRecord = pushedResult(ETLRecord("$reduce" -> ETLRecord(
    "input"        -> "$result",
    "initialValue" -> 1,
    "in"           -> ETLRecord("$multiply" -> BsonArray.fromIterable(Seq(BsonString("$$value"), BsonString("$$this"))))
  )))
}

object VarianceRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.VarianceRetain")
  val accumulator: String   = "$push"

  /**
   * Population variance: [1, 3] has mean 2, squared distances 1 and 1, variance 1.0.
   */
  override def convertResult(): ETLRecord = pushedResult(RetainExpressions.variance)
}

object StandardDeviationRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.StandardDeviationRetain")
  val accumulator: String   = "$push"

  /**
   * Square root of the population variance: [0, 4] has variance 4, so 2.0.
   */
  override def convertResult(): ETLRecord = pushedResult(ETLRecord("$sqrt" -> RetainExpressions.variance))
}

/** The group's values are pushed into an array and its median taken when the records are read back. */
object MedianRetain extends DoubleRetainOperation {
  val stepType: ETLStepType = ETLStepType("number.MedianRetain")
  val accumulator: String   = "$push"

  /**
   * Only the group and out stages, with no convertResult stage, so the output field still holds
   * the pushed array when records are read back.
   */
  override def buildGroupStep(info: Info, aggCollectionName: String): Seq[ETLRecord] =
    buildGroup(info.group, info.field) :: buildOut(aggCollectionName) :: Nil

  override def doAfterAggregation(info: Info, col: RichMongoCollection, aggCollection: String): Observable[ETLRecord] = {
    // The output name when safeFieldName accepts it, else the input field.
    val outField = ambience.etl.Util.safeFieldName(info.output).getOrElse(info.field)
    super.doAfterAggregation(info, col, aggCollection).map { rec =>
      BsonETL.get(rec, outField) match {
        // Non-numeric elements are dropped; a field that isn't an array, or a None from
        // Stats.median, leaves the record as read.
        case Some(values: BsonArray) =>
          val numbers = values.getValues.asScala.collect { case n: BsonNumber => n.doubleValue }.toVector
          Stats.median(numbers).fold(rec)(m => BsonETL.put(rec, outField, BsonDouble(m)))
        case _ => rec
      }
    }
  }
}
