/*
 * Runs the number steps through the program and checks their output values and BSON types. `run`
 * takes step specs built by `s` (a step type plus its JSON config) and input documents. `runJob`
 * runs them as a named job and also returns the job's status and log. The tests cover the
 * designer's category lists, arithmetic with rounding and group sums, merge versus retain
 * aggregates, the seven rounding modes, and how bad input and overflow are reported.
 */
package ambience.etl

import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonInt64, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json
import StepsTestSupport._

/** The number steps, run through the program. */
class NumberStepsTest extends munit.FunSuite {
  /**
   * Each test starts step runs or jobs through the program, so the limit is raised to 180 seconds.
   */
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  def value(doc: Document, field: String): Option[BsonValue] = doc.get[BsonValue](field)

  test("the designer offers each record-transform category with its steps") {
    val categories = EtlTestSupport.json(EtlTestSupport.get("/etl-designer/categories")).hcursor.downField("categories")
      .as[List[Json]].toOption.get
    // Maps each category id to the ids of its step types. `toOption.get` throws if any entry lacks
    // them.
    val steps = categories.map { c =>
      c.hcursor.get[String]("categoryId").toOption.get ->
        c.hcursor.downField("stepTypes").as[List[Json]].toOption.get.map(_.hcursor.get[String]("id").toOption.get)
    }.toMap
    val families = List("array", "binary", "boolean", "compare", "config", "date", "filter", "null", "number", "sequence",
      "string", "time", "timestamp")
    assert(families.forall(f => steps.get(s"Category.$f").exists(_.nonEmpty)), steps.keys)
    // Pins the total number of step types across these families, so adding or removing a step
    // changes this figure.
    assertEquals(families.map(f => steps(s"Category.$f").size).sum, 163)
    // Every name in `Main.l` must be offered in the number category as `number.<name>`.
    assert(ambience.etl.Main.l.forall(n => steps("Category.number").contains(s"number.$n")))
  }

  test("numbers are added, rounded and summed per group") {
    // Gross comes out as 10.25+2.25=12.5 (a double), 4+1=5 (two ints stay Int32) and 1.4+0.0=1.4.
    // Half-up rounding gives Int64 values 13, 5 and 1. Shop a then sums to 13+5=18.0 on both of
    // its records, and shop b to 1.0.
    val out = run(
      s("number.Add", """{"field1":"net","field2":"tax","output":"gross"}"""),
      s("number.RoundHalfUp", """{"field":"gross","output":"rounded"}"""),
      s("number.SumRetain", """{"field":"rounded","group":"shop","output":"total"}""")
    )(Document("shop" -> "a", "net" -> 10.25, "tax" -> 2.25), Document("shop" -> "a", "net" -> 4, "tax" -> 1),
      Document("shop" -> "b", "net" -> 1.4, "tax" -> 0.0))
    assertEquals(out.map(d => (value(d, "gross"), value(d, "rounded"), value(d, "total"))), List(
      (Some(BsonDouble(12.5)), Some(BsonInt64(13)), Some(BsonDouble(18.0))),
      (Some(BsonInt32(5)), Some(BsonInt64(5)), Some(BsonDouble(18.0))),
      (Some(BsonDouble(1.4)), Some(BsonInt64(1)), Some(BsonDouble(1.0)))))
    // The steps keep the record's other fields and the input order.
    assertEquals(out.head.get[org.mongodb.scala.bson.BsonString]("shop").map(_.getValue), Some("a"))
  }

  test("merge makes one record per group, retain keeps every record with the group's statistic") {
    val records = Seq(Document("g" -> "x", "v" -> 1), Document("g" -> "x", "v" -> 3), Document("g" -> "x", "v" -> 8),
      Document("g" -> "y", "v" -> 5))
    // One record per value of `g`: the median of x's 1, 3 and 8 is 3.0, and y's only value gives
    // 5.0. The result is sorted because merge order is not checked.
    val merged = run(s("number.MedianMerge", """{"field":"v"}"""))(records*)
    assertEquals(merged.map(d => (d.get[org.mongodb.scala.bson.BsonString]("g").map(_.getValue), value(d, "v"))).sortBy(_._1),
      List((Some("x"), Some(BsonDouble(3.0))), (Some("y"), Some(BsonDouble(5.0)))))
    // Each record keeps its own `v` and gains its group's median, in input order.
    val retained = run(s("number.MedianRetain", """{"field":"v","group":"g","output":"median"}"""))(records*)
    assertEquals(retained.map(d => (value(d, "v"), value(d, "median"))), List(
      (Some(BsonInt32(1)), Some(BsonDouble(3.0))), (Some(BsonInt32(3)), Some(BsonDouble(3.0))),
      (Some(BsonInt32(8)), Some(BsonDouble(3.0))), (Some(BsonInt32(5)), Some(BsonDouble(5.0)))))
    // No internal `_id` or `_hasId` fields leak into the retained records.
    assert(retained.forall(d => !d.contains("_id") && !d.contains("_hasId")), retained)
    // The x group's values have mean 4, with squared deviations 9, 1 and 16 summing to 26, so the
    // deviation over three values is sqrt(26/3); y's is 0. The product merge then gives one record
    // per group: x's 1·3·8=24.0 and y's 5.0.
    val sd = run(s("number.StandardDeviationRetain", """{"field":"v","group":"g","output":"sd"}"""),
      s("number.ProductMerge", """{"field":"v"}"""))(records*)
    assertEquals(sd.map(d => (value(d, "sd"), value(d, "v"))).sortBy(_._2.map(_.asDouble.getValue)),
      List((Some(BsonDouble(0.0)), Some(BsonDouble(5.0))), (Some(BsonDouble(math.sqrt(26.0 / 3))), Some(BsonDouble(24.0)))))
  }

  test("each rounding mode rounds halves and negatives its own way") {
    val modes = List("RoundUp", "RoundDown", "RoundHalfUp", "RoundHalfDown", "RoundHalfEven", "ToCeiling", "ToFloor")
    val got = modes.map { m =>
      // An empty `output` writes the rounded value back into `v` as an Int64.
      m -> run(s(s"number.$m", """{"field":"v","output":""}"""))(Document("v" -> 2.5), Document("v" -> -2.5), Document("v" -> 2.2))
        .map(_.get[BsonInt64]("v").map(_.getValue))
    }.toMap
    // UP and DOWN round away from and toward zero, HALF_* differ only at .5, and the ceiling and
    // floor modes treat -2.5 differently, giving -2 and -3.
    val expected = Map(
      "RoundUp" -> List(3L, -3L, 3L), "RoundDown" -> List(2L, -2L, 2L), "RoundHalfUp" -> List(3L, -3L, 2L),
      "RoundHalfDown" -> List(2L, -2L, 2L), "RoundHalfEven" -> List(2L, -2L, 2L), "ToCeiling" -> List(3L, -2L, 3L),
      "ToFloor" -> List(2L, -3L, 2L))
    assertEquals(got, expected.map { case (k, v) => k -> v.map(Some(_)) })
  }

  test("bad input is reported in the job's log and the record kept; an overflowing merge fails the job") {
    // Three records: the first divides by zero, the second is not a number, and the third adds 1
    // to Int.MaxValue.
    val bad = runJob("number-bad",
      Json.obj("a" -> Json.fromInt(1), "b" -> Json.fromInt(0)),
      Json.obj("a" -> Json.fromString("one"), "b" -> Json.fromInt(2)),
      Json.obj("a" -> Json.fromInt(Int.MaxValue), "b" -> Json.fromInt(1)))(
      s("number.Divide", """{"field1":"a","field2":"b","output":"q"}"""),
      s("number.Add", """{"field1":"a","field2":"b","output":"sum"}"""))
    assertEquals(bad.job.status, "Completed")
    // Record one loses q but keeps sum 1+0. Record two gets neither. Record three gets q, but its
    // sum overflows. The job still completes, and each fault is logged.
    assertEquals(bad.results.map(d => (d.contains("q"), d.contains("sum"))), List((false, true), (false, false), (true, false)))
    assert(bad.log.exists(_.contains("Division by zero")), bad.log)
    assert(bad.log.exists(_.contains("Field:a is not numerical")), bad.log)
    assert(bad.log.exists(_.contains("integer overflow")), bad.log)

    // 1e308 twice exceeds the largest double, so the sum overflows to infinity. Unlike the
    // per-record errors above, this stops the job from completing.
    val overflow = runJob("number-overflow", Json.obj("v" -> Json.fromDoubleOrNull(1e308)), Json.obj("v" -> Json.fromDoubleOrNull(1e308)))(
      s("number.SumMerge", """{"field":"v"}"""))
    assertNotEquals(overflow.job.status, "Completed")
    assert(overflow.log.exists(_.contains("float overflow")), overflow.log)
  }
}
