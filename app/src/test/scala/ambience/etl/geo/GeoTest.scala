/*
 * Converts between latitude/longitude and SVY21 northing/easting through single-record chains run
 * by the program's ChainRunner. Every step gets the same settings naming the fields n, e, lat and
 * lng. That lets steps be chained for a round trip.
 */
package ambience.etl.geo

import scala.concurrent.duration._

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.collection.immutable.Document

class GeoTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  val fields = Json.obj("northing" -> Json.fromString("n"), "easting" -> Json.fromString("e"),
    "latitude" -> Json.fromString("lat"), "longitude" -> Json.fromString("lng"))

  /**
   * Runs the given step types on one record and returns the first output; it throws if the chain
   * emits nothing.
   */
  def run(stepTypes: List[String], input: Document): Document = {
    ready
    Elixir.get[ChainRunner].runChain(user, "geo", stepTypes.map(t => ChainStep(ChainStepType(t), fields)), Observable(input))
      .toListL.runSyncUnsafe(30.seconds).head
  }

  /**
   * Throws when the field is missing or is not a double.
   */
  def value(doc: Document, f: String): Double = doc.get[BsonDouble](f).get.getValue

  test("SVY21 to latitude/longitude and back") {
    // the grid's origin
    val origin = run(List("geo.LatLongToSvy21"), Document("lat" -> 1.366666, "lng" -> 103.833333))
    assertEqualsDouble(value(origin, "n"), 38744.572, 0.001)
    assertEqualsDouble(value(origin, "e"), 28001.642, 0.001)

    val ll = run(List("geo.Svy21ToLatLong"), Document("n" -> 30000.0, "e" -> 25000.0))
    assert(math.abs(value(ll, "lat") - 1.2876) < 0.001 && math.abs(value(ll, "lng") - 103.806) < 0.001, ll.toJson)

    // Converting to latitude/longitude and back must land within 0.01 of the start on both axes.
    val back = run(List("geo.Svy21ToLatLong", "geo.LatLongToSvy21"), Document("n" -> 30000.0, "e" -> 25000.0))
    assertEqualsDouble(value(back, "n"), 30000.0, 0.01)
    assertEqualsDouble(value(back, "e"), 25000.0, 0.01)
  }
}
