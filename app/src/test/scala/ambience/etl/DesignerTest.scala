/*
 * Checks the designer's HTTP routes that list MongoDB pools and their collections, step categories
 * and help, the step dictionary, step-type uses and chain set imports, and that load and save a
 * step's panel. beforeAll sets a pool "pooled" over database "pooldb" as system properties, which
 * must be in place before ready starts the program and reads its configuration. Helpers from
 * EtlTestSupport store chain sets by upload and make the calls as the signed-in test user.
 */
package ambience.etl

import scala.concurrent.duration._

import ambience.TestPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document
import EtlTestSupport._

class DesignerTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  override def beforeAll(): Unit = {
    // a MongoDB pool "pooled" (elixir.data.mongodb) on the program's own database server
    System.setProperty("elixir.data.mongodb.local.connectionString", s"mongodb://127.0.0.1:${TestPlatform.mongoPort}")
    System.setProperty("elixir.data.mongodb.local.database.pooled", "pooldb")
  }

  test("the designer lists the MongoDB pools and the collections of one") {
    ready
    ambience.etl.mongodb.ConnectionPool.prestartPools()
    // One document is inserted into pooldb.things, so the collection exists and is listed under
    // pool "pooled".
    new RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("pooldb").getCollection("things"))
      .insertOneT(Document("a" -> 1)).runSyncUnsafe(10.seconds)
    // beside the shipped default pool's database "main"
    assertEquals(json(get("/etl-designer/mongodb-pool")), Json.arr(Json.fromString("main"), Json.fromString("pooled")))
    assertEquals(json(get("/etl-designer/mongodb-pool/pooled")), Json.arr(Json.fromString("things")))
  }

  /** The designer's step categories, and the step type ids of one. */
  def categories: List[Json] = json(get("/etl-designer/categories")).hcursor.downField("categories").as[List[Json]].toOption.get
  def stepTypeIds(category: Json): List[String] =
    category.hcursor.downField("stepTypes").as[List[Json]].toOption.get.map(_.hcursor.get[String]("id").toOption.get)

  test("the designer lists the step categories of the build") {
    val byId = categories.map(c => c.hcursor.get[String]("categoryId").toOption.get -> c).toMap
    assert(byId.contains("Category.json") && byId.contains("Category.result"), byId.keys)
    val jsonSteps = stepTypeIds(byId("Category.json"))
    // The json category's step ids are compared as an ordered list.
    assertEquals(jsonSteps, List("json.Reader", "json.Record", "json.StringReader", "json.StringWriter", "json.JWTDecoder", "json.JWTEncoder"))
  }

  // pos locates the step by chain set, chain and the step JSON itself. The panel's first item is
  // "field", and its setup value comes from the step's json.
  test("a step's panel is built from its settings and saved back into the step") {
    val pos = Json.obj("chainSetId" -> Json.fromString("cs-d"), "chainName" -> Json.fromString("main"),
      "step" -> step("json.StringReader", Json.obj("field" -> Json.fromString("payload"))))
    val panel = json(post("/etl-designer/load-ui", Json.obj("stepPos" -> pos).noSpaces))
    val item = panel.hcursor.downField("items").downArray
    assertEquals(item.get[String]("id"), Right("field"))
    assertEquals(item.downField("setup").get[String]("value"), Right("payload"))

    // save-ui writes the results into the step's json; a number for the text field "field" gives
    // 400 instead.
    val saved = post("/etl-designer/save-ui", Json.obj("stepPos" -> pos, "results" -> Json.obj("field" -> Json.fromString("data"))).noSpaces)
    assertEquals(json(saved).hcursor.downField("json").get[String]("field"), Right("data"))

    val bad = post("/etl-designer/save-ui", Json.obj("stepPos" -> pos, "results" -> Json.obj("field" -> Json.fromInt(3))).noSpaces)
    assertEquals(bad.statusCode, 400)
  }

  test("step help is served as HTML; the step dictionary answers") {
    val help = get("/etl-designer/step-help/json.Reader")
    assertEquals(help.statusCode, 200)
    assert(help.body.contains("JSON Reader") && help.body.contains("<h2"), help.body)
    assertEquals(get("/etl-designer/step-help/json.Nothing").statusCode, 404)
    // every step type the designer lists, of every part, ships its help
    assertEquals(categories.flatMap(stepTypeIds).filterNot(id => get(s"/etl-designer/step-help/$id").body.contains("<h2")), Nil)
    assertEquals(get("/etl-designer/step-dictionary").statusCode, 200)
  }

  // App imports Library by name. json.Record is used in both chain sets and json.StringWriter only
  // in App, so the uses map must name both sets for Record.
  test("uses lists where each step type is used; imports lists the chain sets a chain set depends on") {
    store(chainSet("cs-lib", "Library", chain("load", step("json.Record", Json.obj("json" -> Json.obj())))))
    store(chainSet("cs-app", "App", chain("main", step("json.StringWriter", Json.obj()), step("json.Record", Json.obj())))
      .deepMerge(Json.obj("imports" -> Json.arr(Json.fromString("Library")))))
    val uses = json(get("/etl-designer/uses")).hcursor
    val writerUses = uses.downField("map").downField("json.StringWriter").as[List[Json]].toOption.get
    assert(writerUses.exists(_.hcursor.get[String]("chainSet") == Right("App")), writerUses)
    val recordUses = uses.downField("map").downField("json.Record").as[List[Json]].toOption.get
      .map(_.hcursor.get[String]("chainSet").toOption.get)
    assert(recordUses.contains("App") && recordUses.contains("Library"), recordUses)

    // The imports answer has one node per chain set; the cs-app node lists a connection named
    // "Library".
    val imports = json(get("/etl-designer/cs-app/imports")).asArray.get
    val app = imports.find(_.hcursor.get[String]("id") == Right("cs-app")).get
    assertEquals(app.hcursor.downField("connections").downArray.get[String]("name"), Right("Library"))
  }
}
