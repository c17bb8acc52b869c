/*
 * Tests the dashboard manager, the dashboard views and the dashboards ETL steps in the running
 * program. `add` posts a name and a `copyFrom` id and returns the stored dashboard as JSON. The
 * views test writes pages straight into the collection and reads them back as view choices. The
 * ETL test runs Download and feeds its output to Upload.
 */
package ambience.dashboards

import scala.concurrent.duration._

import ambience.SignedInPlatform
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/** The dashboard manager and the dashboard views in the running program. */
class DashboardsTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-dashboards", "mod-dashboards-edit", "mod-dashboard-views", "mod-etl"))
  import platform._

  /**
   * An empty `copyFrom` makes a blank dashboard with one page "First"; an id copies that
   * dashboard.
   */
  def add(name: String, copyFrom: String): Json =
    json(post("/dashboards/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString(copyFrom))))

  /**
   * Fails if the reply is not an array; entries without a name are skipped.
   */
  def names(r: Json): List[String] = r.asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toList

  test("a blank dashboard is added, copied under another name and both are listed") {
    val blank = add("Sales", "")
    assertEquals(blank.hcursor.downField("pages").downField("First").get[String]("name"), Right("First"))
    val id = blank.hcursor.get[String]("_id").toOption.get
    val copy = add("Sales copy", id)
    assertNotEquals(copy.hcursor.get[String]("_id").toOption, Some(id))
    assert(names(json(get("/dashboards/data"))).containsSlice(List("Sales", "Sales copy")))
    // A body without `copyFrom` is a bad request.
    assertEquals(post("/dashboards/add", Json.obj("name" -> Json.fromString("No copyFrom"))).statusCode, 400)
  }

  test("a view of a dashboard is offered as a choice and added with its size; an unknown view is not found") {
    val view = Json.obj("width" -> Json.fromInt(4), "height" -> Json.fromInt(3),
      "view" -> Json.obj("title" -> Json.fromString("Revenue")))
    // the pages as the dashboard editor stores them
    val dashboard = add("Finance", "").deepMerge(Json.obj("pages" -> Json.obj("First" -> Json.obj(
      "name" -> Json.fromString("First"), "views" -> Json.arr(view)))))
    // The stored dashboard is replaced by `_id` with the version whose page "First" holds the
    // view.
    Collections.dashboardsT.flatMap(_.replaceOneT(com.alvator.codex.CodexFilter.Eq("_id", org.mongodb.scala.bson.BsonString(
      dashboard.hcursor.get[String]("_id").toOption.get)), Document(dashboard.noSpaces))).runSyncUnsafe(10.seconds)
    val choices = json(get("/dashboard-views/choices")).asArray.get
    // A choice pairs a dashboard name with the titles of its views.
    assert(choices.contains(Json.obj("dashboard" -> Json.fromString("Finance"), "views" -> Json.arr(Json.fromString("Revenue")))), choices)
    def addView(v: String) = post("/dashboard-views/add", Json.obj("name" -> Json.fromString("Rev"),
      "dashboard" -> Json.fromString("Finance"), "view" -> Json.fromString(v)))
    // The added view takes its width, 4, from the stored view.
    assertEquals(json(addView("Revenue")).hcursor.get[Int]("width"), Right(4))
    assertEquals(addView("Costs").statusCode, 404)
  }

  test("the dashboards ETL steps: Download gives the matching dashboards as bytes, Upload stores them back") {
    val id = add("Ops board", "").hcursor.get[String]("_id").toOption.get
    import ambience.api.ChainRunner._
    def run(stepType: String, json: Json, in: List[Document]) = com.alvator.arch.Elixir.get[ambience.api.ChainRunner]
      .runChain(user, "dashboards", List(ChainStep(ChainStepType(stepType), json)), monix.reactive.Observable.fromIterable(in))
      .toListL.runSyncUnsafe(30.seconds)
    // One empty input document starts the step; "Ops.*" matches only "Ops board", so exactly one
    // output document holds its JSON as bytes.
    val out = run("dashboards.Download", Json.obj("dashboardsRegex" -> Json.fromString("Ops.*")), List(Document()))
    val bytes = out.map(_.get[org.mongodb.scala.bson.BsonBinary]("bytes").get.getData)
    assertEquals(bytes.map(b => io.circe.parser.parse(new String(b, "UTF-8")).toOption.get.hcursor.get[String]("_id")), List(Right(id)))
    // Download's output is fed unchanged to Upload, which marks each record `uploaded` true.
    val up = run("dashboards.Upload", Json.obj(), out)
    assertEquals(up.map(_.get[org.mongodb.scala.bson.BsonBoolean]("uploaded").map(_.getValue)), List(Some(true)))
  }
}
