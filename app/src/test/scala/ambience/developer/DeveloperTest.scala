/*
 * Exercises the MongoDB administration endpoints of the developer module, switched on through the
 * ambience.developer.enabled setting: databases, collections, documents, indexes, schema
 * inference, expiry trials and dashboard export. Most tests act over HTTP and check the outcome
 * either in the reply or by reading collections directly through cltn. The devdb database is
 * shared by several tests, each using its own collection within it.
 */
package ambience.developer

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import java.net.http.HttpResponse

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

/** The developer module (MongoDB administration) in the running program, switched on. */
class DeveloperTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-developer"), Map("ambience.developer.enabled" -> "true"))
  import platform._

  def s(v: String): Json = Json.fromString(v)
  /**
   * Opens a collection of any database straight through the MongoDB client, used for seeding and
   * checking outside the endpoints.
   */
  def cltn(db: String, name: String) = new RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase(db).getCollection(name))

  test("a collection is created, given a document, listed, renamed, read and dropped") {
    assertEquals(post("/developer/create-database", Json.obj("dbName" -> s("devdb"), "cltnName" -> s("people"))).statusCode, 200)
    // The document is sent as a JSON string for the server to parse, not as an embedded object.
    assertEquals(post("/developer/create-document", Json.obj("dbName" -> s("devdb"), "cltnName" -> s("people"),
      "doc" -> s("""{"name": "Ann"}"""))).statusCode, 200)
    val config = json(get("/developer/mongodb-config")).hcursor.downField("databases").focus.get.asArray.get
    assert(config.exists(d => d.hcursor.get[String]("name") == Right("devdb") && d.noSpaces.contains("people")), config)
    assertEquals(post("/developer/rename-collection", Json.obj("dbName" -> s("devdb"), "oldName" -> s("people"), "newName" -> s("persons"))).statusCode, 200)
    assertEquals(json(get("/developer/qa/records?database=devdb&collection=persons")).asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toList, List("Ann"))
    assertEquals(post("/developer/drop-collection", Json.obj("dbName" -> s("devdb"), "cltnName" -> s("persons"))).statusCode, 200)
    // The count comes back as plain text, zero once the collection is dropped.
    assertEquals(get("/developer/qa/count?database=devdb&collection=persons").body, "0")
  }

  test("the platform's own database is refused") {
    val own = Elixir.get[MongoDB].database.name
    // Writing into the platform's own database must fail, and the direct count confirms nothing
    // reached the collection.
    assertNotEquals(post("/developer/create-document", Json.obj("dbName" -> s(own), "cltnName" -> s("Intruder"),
      "doc" -> s("{}"))).statusCode, 200)
    assertEquals(cltn(own, "Intruder").countDocumentsT().runSyncUnsafe(10.seconds), 0L)
  }

  test("a schema is inferred from a collection; an aggregation writing with $out gives none") {
    cltn("devdb", "sales").insertOneT(Document("region" -> "north", "amount" -> 5)).runSyncUnsafe(10.seconds)
    val fields = json(post("/developer/infer-schema/devdb/sales", Json.arr())).hcursor.downField("fields").focus.get.asArray.get
    assert(fields.flatMap(_.hcursor.get[String]("name").toOption).toSet.contains("region"), fields)
    // A pipeline ending in $out writes documents instead of returning them, so the inference sees
    // no fields.
    val out = json(post("/developer/infer-schema/devdb/sales", Json.arr(Json.obj("$out" -> s("copy")))))
    assertEquals(out.hcursor.downField("fields").focus.get.asArray.map(_.size), Some(0))
  }

  test("an index is created, listed and dropped") {
    cltn("devdb", "idx").insertOneT(Document("name" -> "x")).runSyncUnsafe(10.seconds)
    val dc = Json.obj("dbName" -> s("devdb"), "cltnName" -> s("idx"))
    // The index is unique and ascending on name. After the drop, loading the indexes no longer
    // shows by_name.
    assertEquals(post("/developer/create-index", dc.deepMerge(Json.obj("name" -> s("by_name"), "key" -> Json.obj("name" -> Json.fromInt(1)),
      "background" -> Json.False, "sparse" -> Json.False, "unique" -> Json.True))).statusCode, 200)
    assert(post("/developer/load-indexes", dc).body.contains("by_name"))
    assertEquals(post("/developer/drop-index", dc.deepMerge(Json.obj("indexName" -> s("by_name")))).statusCode, 200)
    assert(!post("/developer/load-indexes", dc).body.contains("by_name"))
  }

  test("an expiry is tried out: only dates older than it are counted") {
    val now = System.currentTimeMillis
    // The first value is 7,200,000 ms (two hours) old, the second is now, and the third is a
    // string. Against an expiry of 3600 seconds (one hour), only the two-hour-old date qualifies:
    // the fresh one is too new and the string is no date, so the count is 1.
    cltn("devdb", "events").insertManyT(List(Document("at" -> BsonDateTime(now - 7200000L)), Document("at" -> BsonDateTime(now)),
      Document("at" -> "yesterday"))).runSyncUnsafe(10.seconds)
    assertEquals(json(post("/developer/test-expire-after", Json.obj("dbName" -> s("devdb"), "cltnName" -> s("events"),
      "field" -> s("at"), "expireAfterSeconds" -> Json.fromInt(3600)))), Json.fromInt(1))
  }

  test("a dashboard is exported as a zip with its dataset and the dataset's collection") {
    val temp = Elixir.get[MongoDB].temp.name
    cltn(temp, "Orders").insertOneT(Document("item" -> "pen")).runSyncUnsafe(10.seconds)
    val db = Elixir.get[MongoDB].database.name
    // The dashboard's only view names the orders dataset, which points at the Orders collection of
    // the temp database, so the export must follow both links.
    cltn(db, "Datasets").insertOneT(Document("name" -> "orders", "datasetType" -> "MongoDB", "database" -> temp,
      "collection" -> "Orders")).runSyncUnsafe(10.seconds)
    cltn(db, "Dashboards").insertOneT(Document(s"""{"_id": "d1", "name": "Ops", "pages": {"First": {"name": "First",
      "views": [{"view": {"datasetName": "orders", "subsetName": ""}}]}}}""")).runSyncUnsafe(10.seconds)
    assertEquals(json(get("/developer/info/dashboards")), Json.obj("Ops" -> s("d1")))
    // Sent through the raw client so the zip comes back as bytes rather than text.
    val bytes = ambience.TestPlatform.client.send(request("/developer/export-dashboard/d1")
      .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray()).body
    val zin = new ZipInputStream(new ByteArrayInputStream(bytes))
    val names = Iterator.continually(zin.getNextEntry).takeWhile(_ != null).map(_.getName).toList
    // Entries are named by kind: the dashboard by its _id, the dataset by its name, and the
    // collection under its database and name.
    assertEquals(names, List("Dashboards/d1", "Datasets/orders", s"MongoDB/$temp/Orders"))
  }
}

