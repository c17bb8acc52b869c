/*
 * Tests the data explorer end to end in the running program. Each test puts documents in a
 * collection of the temp MongoDB database and saves a MongoDB dataset over it through the datasets
 * module, with the schema that module infers. It then reads the explorer's dataset list, column
 * names and per-column measures. The first test does the insert and save by hand; the second uses
 * the platform's mongoDataset helper for the same steps.
 */
package ambience.dataExplorer

import java.time.{LocalDateTime, ZoneId}

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonTimestamp}
import org.mongodb.scala.bson.collection.immutable.Document

/** The data explorer in the running program, over a dataset defined in the datasets module. */
class DataExplorerTest extends munit.FunSuite {
  /**
   * Mounts no extra module classes; the user holds only the privileges of the two modules under
   * test.
   */
  val platform = new SignedInPlatform(Nil, List("mod-datasets", "mod-data-explorer"))
  import platform._

  test("a dataset is listed, its columns named and each column measured") {
    // Starts the program and signs in before Elixir or the temp database is used.
    cookie
    val temp = Elixir.get[MongoDB].temp
    // Times are built in the system zone, so the keys asserted below are local wall-clock times:
    // day 5 at hour 13 gives 2024-01-05-13-30.
    def sold(day: Int, hour: Int) = BsonDateTime(LocalDateTime.of(2024, 1, day, hour, 30).atZone(ZoneId.systemDefault).toInstant.toEpochMilli)
    new RichMongoCollection(temp.getCollection("Sales")).insertManyT(List(
      Document("region" -> "north", "amount" -> BsonInt32(5), "sold" -> sold(5, 0)),
      Document("region" -> "south", "amount" -> BsonInt32(7), "sold" -> sold(5, 13)),
      Document("region" -> "north", "amount" -> BsonInt32(3), "sold" -> sold(6, 0)))).runSyncUnsafe(10.seconds)
    // The schema is taken from a "fields" member when the answer has one, else the whole answer is
    // sent.
    val infer = json(post(s"/datasets/infer-schema/${temp.name}/Sales", Json.arr()))
    assertEquals(post("/datasets/data", Json.obj(
      "name" -> Json.fromString("sales"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(temp.name),
      "collection" -> Json.fromString("Sales"), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> infer.hcursor.downField("fields").focus.getOrElse(infer),
      "access" -> Json.obj("roles" -> Json.arr()))).statusCode, 200)

    assertEquals(json(get("/data-explorer/datasets")), Json.arr(Json.fromString("sales")))
    assertEquals(json(get("/data-explorer/columns/sales")).asArray.get.flatMap(_.asString).toSet, Set("_id", "region", "amount", "sold"))
    val measured = json(get("/data-explorer/validate-all/sales")).asArray.get
    val region = measured.find(_.hcursor.get[String]("column") == Right("region")).get
    // Three documents give two north and one south, so Count is 3.
    assertEquals(region.hcursor.downField("groupCounts").as[Map[String, Int]], Right(Map("north" -> 2, "south" -> 1)))
    assertEquals(region.hcursor.downField("validations").get[String]("Count"), Right("3"))
    // dates are grouped on the 24-hour clock; the earliest and latest are shown as dates
    val dates = measured.find(_.hcursor.get[String]("column") == Right("sold")).get.hcursor
    assertEquals(dates.downField("groupCounts").as[Map[String, Int]],
      Right(Map("2024-01-05-00-30" -> 1, "2024-01-05-13-30" -> 1, "2024-01-06-00-30" -> 1)))
    assertEquals(List("Earliest", "Latest").map(dates.downField("validations").get[String](_)),
      List(Right("2024-01-05T00:30:00"), Right("2024-01-06T00:30:00")))
  }

  test("a column of BSON timestamps is grouped and measured as the dates their seconds give") {
    def stamp(day: Int, increment: Int) =
      // BsonTimestamp holds its seconds as an Int, so epoch seconds are narrowed; the increments
      // differ, but only the seconds set the date.
      BsonTimestamp(LocalDateTime.of(2024, 1, day, 0, 0).atZone(ZoneId.systemDefault).toEpochSecond.toInt, increment)
    assertEquals(mongoDataset("ticks", "Ticks", List(Document("stamp" -> stamp(1, 0)), Document("stamp" -> stamp(2, 1)))).statusCode, 200)
    val stamps = json(get("/data-explorer/validate-all/ticks")).asArray.get
      .find(_.hcursor.get[String]("column") == Right("stamp")).get.hcursor
    assertEquals(stamps.downField("groupCounts").as[Map[String, Int]], Right(Map("2024-01-01-00-00" -> 1, "2024-01-02-00-00" -> 1)))
    // With only dates in the column, Minimum and Maximum match Earliest and Latest.
    assertEquals(List("Earliest", "Minimum", "Latest", "Maximum").map(stamps.downField("validations").get[String](_)),
      List.fill(2)(Right("2024-01-01T00:00:00")) ++ List.fill(2)(Right("2024-01-02T00:00:00")))
  }
}
