/*
 * Computes the median of one field over the rows of a temporary report collection, as a consumer
 * built from a report context. The companion's factories return a function that takes the context
 * and builds the Median case class. Its execute runs two aggregations in order: the first counts
 * the matching rows, and the second sorts their values and skips to the middle. The result is
 * written into the seed document under "value". Both pipelines start with the same $match on group
 * keys and type "Row", and a Left from either step stops the chain with its message.
 */
package ambience.adhocreport.report.stream.consumers

import ambience.adhocreport.report.db.AdhocReportDB
import ambience.adhocreport.report.stream.Consumer.{FunctionType, SC, SSC, _}
import ambience.adhocreport.report.stream.{MongoDBConsumer, RowType}
import cats.data.EitherT
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import org.bson.BsonNumber
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonDecimal128
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonMaxKey
import org.mongodb.scala.bson.BsonMinKey
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Accumulators
import org.mongodb.scala.model.Aggregates
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections
import org.mongodb.scala.Document
import org.mongodb.scala.model.Sorts

object Median {
  val Type = """Median"""

  val exceptionValues: List[BsonValue] = BsonMinKey() :: BsonMaxKey() :: Nil

  /**
   * Holds the field, selector and row type so that the context can be supplied later, when the
   * consumer is built.
   */
  class MedianFn1(val field: Field, val selector: Document, rowType: RowType.RowType)
    extends (Context => Median) with SSC {
    def apply(sortInfo: Context): Median =
      Median(sortInfo, field, selector, rowType)
  }

  def apply(field: Field, selector : Document, rowType: RowType.RowType): SC = new MedianFn1(field, selector, rowType)

  /**
   * Passes an empty document as the selector, so the seed doc comes from setupDoc on empty input.
   */
  def apply(field: Field, rowType: RowType.RowType): SC = new MedianFn1(field, Document(), rowType)
}

/**
  * For even no. of values, it returns the avg of 2 middle values
  * @param cxt report Info
  * @param field Field
  * @param selector Selection Criteria for this Consumer
  * @param rowType Row Type
  */
final case class Median(
  cxt: Context,
  field: Field,
  selector: Document,
  rowType: RowType.RowType)
  extends MongoDBConsumer {

  val fnType: FunctionType  = FunctionType(Median.Type)

  protected val seedDoc: Document = setupDoc(selector)

  /**
   * Matches the two aggregation round trips that execute makes.
   */
  def callCount: Int = 2

  override def execute(): Task[Either[String, Document]] = {
    // short-circuits when one of them fails.
    (for {
      count  <- EitherT(getCount())
      // The median step needs the count, so it runs only after getCount returns Right.
      median <- EitherT(getMedian(count))
  } yield setFieldValue(seedDoc, "value", median)).value
  }

  /**
   * If no row matches, the $count stage emits no document, and the None branch turns that into a
   * Left.
   */
  def getCount(): Task[Either[String, Int]] = {
    val size = Aggregates.count("count")

    val filter = getMedianFilters()

    val agg = List(filter, groupAgg(field.value)) ++ List(size)

    AdhocReportDB
      .tempDB
      .getRichCollection(cxt.cltnName)
      .aggregateO(agg: _*)
      .firstOptionL.map {
      // The count is read only as BsonInt32, and any other type falls through to the Left.
      case Some(doc) => doc.get[BsonInt32]("count").map(_.getValue) match {
        case Some(count) => Right(count)
        case _ => Left("count field not found=" + doc)
      }
      case None => Left("Unable to get count=" + aggToStr(agg))
    }
  }

  def getMedian(count: Int): Task[Either[String, BsonDouble]] = {
    val filter = getMedianFilters()

    val sort = Aggregates.sort(Sorts.ascending("values"))

    // With a count of 6, midIdx is 3.0, which equals its rounded value, so the even branch skips 2
    // and takes the 3rd and 4th rows. With a count of 5, midIdx is 2.5, so the odd branch skips 2
    // and takes the 3rd row alone.
    val midIdx = count / 2.0
    // if true, even no. of values, return the average of 2 middle values (mean)
    if (midIdx == midIdx.round) {
      val skip  = Aggregates.skip(midIdx.toInt - 1)
      val limit = Aggregates.limit(2)

      val project  = Aggregates.project(Projections.fields(BsonDocument("value" -> opr("values"))))
      val agg      = List(filter, groupAgg(field.value), sort, skip, limit, project)
      val docsTask = AdhocReportDB.tempDB.getRichCollection(cxt.cltnName).aggregateO(agg: _*).toListL

      docsTask.map { docs =>
        val bsonValues            = docs.flatMap(_.get[BsonValue]("value"))
        // A single non-numeric value makes the whole even-case result a Left, rather than
        // averaging only the numeric ones.
        val containsNonBsonNumber = bsonValues.exists(!_.isInstanceOf[BsonNumber])

        if (containsNonBsonNumber) {
          Left("Bson values contain non number")
        } else {
          val sum = bsonValues.map(bsonAsDouble).sum
          Right(BsonDouble(sum / 2.0))
        }
      }
    } else {
      val skip  = Aggregates.skip(midIdx.toInt)
      val limit = Aggregates.limit(1)

      val project = Aggregates.project(Projections.fields(BsonDocument("median"-> opr("values"))))
      val agg = List(filter, groupAgg(field.value), sort, skip, limit, project)
      AdhocReportDB
        .tempDB
        .getRichCollection(cxt.cltnName)
        .aggregateO(agg: _*)
        .firstOptionL.map {

        case None      => Left("No Median Result")
        case Some(doc) => BsonUtils.get(doc, "median") match {
          case Some(value: BsonNumber) => Right(BsonDouble(bsonAsDouble(value)))
          case Some(value)             => Left("median value is not a number =" + value)
          case _                       => Left("median field with numerical value not found=" + doc)
        }
      }
    }
  }

  /**
   * Decimal128 is converted through BigDecimal. Other types use asNumber, which throws for
   * non-numeric BSON, so both callers check for BsonNumber first.
   */
  def bsonAsDouble(bsonValue: BsonValue): Double = {
    if (bsonValue.isInstanceOf[BsonDecimal128]) {
      bsonValue.asInstanceOf[org.bson.BsonDecimal128].decimal128Value().bigDecimalValue().doubleValue()
    } else {
      bsonValue.asNumber().doubleValue()
    }
  }

  def getMedianFilters(): Bson = {
    val filters   = buildFilterAgg(seedDoc, cxt)
    val filterAgg = Filters.and(filters: _*)
    Aggregates.`match`(filterAgg)
  }

  /**
   * Grouping on "$_id" makes one group per document, so "values" holds that row's own field value,
   * and the later sort orders these per-row values.
   */
  def groupAgg(field: String): Bson =
    Aggregates.group(opr("_id"), Accumulators.sum("values", BsonString(opr(field))))

  def opr(opr: String) = '$' + opr

  /**
   * Adds an equality filter for each context group field that has a value in the seed doc that is
   * not a special sort value, then always requires type "Row". For example, groups region and year
   * with only region set yield a region filter plus the type filter.
   */
  def buildFilterAgg(seedDoc: Document, cxt: Context): List[Bson] = {
    val filters: List[Bson] = cxt.groups.map(_.value).flatMap { f =>
      BsonETL.get(seedDoc, f) match {
        case Some(v) if !isSpecialSortValue(v) => Some(Filters.equal(f, v))
        case _                                 => None
      }
    }
    filters :+ Filters.equal("type", BsonString("Row"))
  }

  /**
   * Renders the pipeline as JSON, one stage per line, for the error message when no count is
   * returned.
   */
  def aggToStr(agg: Seq[Bson]): String = agg.map(BsonUtils.toJson).mkString("[\n", ",\n", "\n]")
}
