/*
 * Runs the data.MakeBins and data.GenerateSummaryReport steps through IOTestSupport.run on a few
 * in-memory records and checks the fields the steps write. beforeAll starts the program and the
 * test user once through EtlTestSupport.ready, so the ChainRunner is registered before any test
 * runs a chain.
 */
package ambience.etl

import io.circe.Json
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import IOTestSupport._

/** The data steps, run by the program's ChainRunner. */
class DataStepTest extends munit.FunSuite {

  override def beforeAll(): Unit = EtlTestSupport.ready

  test("data.MakeBins gives binned values its label, others 'Others' or nothing as 'Bin Other Values' says, and keeps a label the record has") {
    // bins builds the MakeBins settings with the bounds listed out of order (30, 10, 20) and runs
    // four records. It maps each output record to its "bin" value, or to "-" when the field is
    // absent. The fourth record already carries "bin", so it should come out as "kept".
    def bins(label: String, labelOther: Boolean, bounds: List[Int] = List(30, 10, 20)): List[String] =
      run("data.MakeBins" -> obj("target" -> str("v"), "labelColumn" -> str("bin"), "label" -> str(label),
        "labelOther" -> Json.fromBoolean(labelOther),
        "bounds" -> Json.arr(bounds.map(b => obj("value" -> Json.fromInt(b)))*)))(
        Document("v" -> 5), Document("v" -> 15), Document("v" -> 35), Document("v" -> 35, "bin" -> "kept"))
        .map(_.get[BsonString]("bin").map(_.getValue).getOrElse("-"))
    // The labels use 10 and 20 although 30 is listed first. The value 35 lies past the bins; with
    // labelOther false it gets an empty label, which is still written, rather than no field.
    assertEquals(bins("", labelOther = false), List("< 10", "10 to 20", "", "kept"))
    // A non-empty label replaces each bin's range text, and labelOther writes "Others" for 35.
    assertEquals(bins("In range", labelOther = true), List("In range", "In range", "Others", "kept"))
    // a single boundary makes one bin
    assertEquals(bins("", labelOther = true, bounds = List(10)), List("< 10", "Others", "Others", "kept"))
  }

  // Only toCount and toCountMissing are switched on. Field "b" first appears in the third record,
  // so it is counted once and missing twice, while "a" is present in all three records.
  test("data.GenerateSummaryReport counts a field as missing in the records before the one it first appears in") {
    val flags = List("toSum", "toCount", "toCountMissing", "toMax", "toMin", "toMean")
      .map(f => f -> Json.fromBoolean(f == "toCount" || f == "toCountMissing"))
    val rows = run("data.GenerateSummaryReport" -> obj(flags*))(Document("a" -> 1), Document("a" -> 2), Document("a" -> 3, "b" -> 4))
      .map(r => (r.get[BsonString]("Field").map(_.getValue), r.get[BsonInt64]("Count").map(_.getValue), r.get[BsonInt64]("Missing").map(_.getValue)))
    // There is one row per field, in first-seen order, with Count and Missing read as 64-bit
    // integers.
    assertEquals(rows, List((Some("a"), Some(3L), Some(0L)), (Some("b"), Some(1L), Some(2L))))
  }
}
