/*
 * Builds range conditions on a named field for each supported value type. One shared trait
 * combines the optional bounds, and each instance only decides how a bound is written as JSON.
 */
package ambience.adhocreport.report.agg

import com.alvator.coredata.AggregationBuilder
import io.circe.Json

object RangeBuilder {

  trait RangeBase[T] {
    def asJson(v: T): Json

    /**
     * Both bounds are inclusive. With both set, the result is whatever AggregationBuilder.and
     * returns for the two conditions. With neither set, there is no condition at all.
     */
    def range(name: String, from: Option[T], to: Option[T]): Option[Json] = (from, to) match {
      case (Some(fromV), Some(toV)) ⇒ AggregationBuilder.and(List(AggregationBuilder.gte(name, asJson(fromV)), AggregationBuilder.lte(name, asJson(toV))))
      case (Some(fromV), None)      ⇒ Some(AggregationBuilder.gte(name, asJson(fromV) ))
      case (None, Some(toV))        ⇒ Some(AggregationBuilder.lte(name, asJson(toV)))
      case (None, None)             ⇒ None
    }
  }

  val INT       : RangeBase[Int]        = new RangeBase[Int]{
    def asJson(v: Int): Json = Json.fromInt(v)
  }
  val LONG      : RangeBase[Long]       = new RangeBase[Long]{
    def asJson(v: Long): Json = Json.fromLong(v)
  }
  val DOUBLE    : RangeBase[Double]     = new RangeBase[Double]{
    // Json.fromDouble gives None for NaN or infinity, and such a bound becomes 0.0 instead.
    def asJson(v: Double): Json = Json.fromDouble(v).getOrElse(Json.fromDoubleOrNull(0.0d))
  }
  val BIGDECIMAL: RangeBase[BigDecimal] = new RangeBase[BigDecimal]{
    def asJson(v: BigDecimal): Json = Json.fromBigDecimal(v)
  }
  val TIME      : RangeBase[String]     = new RangeBase[String]{
    def asJson(v: String): Json = Json.fromString(v)
  }
  val DATE      : RangeBase[String]     = new RangeBase[String]{
    def asJson(v: String): Json = Json.fromString(v)
  }
  val TIMESTAMP : RangeBase[Long]       = new RangeBase[Long]{
    // Written as an extended-JSON date, so 1500 becomes {"$date":{"$numberLong":"1500"}}.
    def asJson(v: Long): Json =
      Json.obj("$date" → Json.obj("$numberLong" → Json.fromString(v.toString)))
  }
}
