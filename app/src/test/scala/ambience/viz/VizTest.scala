/*
 * Exercises the visualisation endpoints over HTTP with two users: an editor holding the edit,
 * dataset and dashboard privileges, and a viewer without the edit privilege. signedIn writes a
 * user and a session straight into the admin collections and returns the session cookie. request,
 * send, get, post and json wrap the JDK HTTP client and default to the editor's cookie. The tests
 * add visualisations through addViz, then check listings, saved settings, dashboard offers,
 * privilege refusals and dataset schemas.
 */
package ambience.viz

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The visualisations modules in the running program, used over HTTP by signed-in users. */
class VizTest extends munit.FunSuite {

  /** A user of the platform with the privileges, and the cookie of a session of theirs. */
  def signedIn(id: String, privileges: String*): String = {
    // Waits until the ETL test setup is ready before writing users, since the databases belong to
    // the running program.
    EtlTestSupport.ready
    (for {
      users    <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      // The privileges become a BSON array of strings. Roles stay empty, so access rests on
      // privileges alone.
      _        <- users.insertOneT(Document("_id" -> BsonString(id), "name" -> BsonString(id), "email" -> BsonString(s"$id@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_)))))
      sessions <- Elixir.get[CodexDB].getAdminCodexCollection("Sessions")
      // The session id is the user id with -session added, and the session expires one hour,
      // 3,600,000 ms, after now.
      _        <- sessions.insertOneT(Document("_id" -> BsonString(s"$id-session"), "userId" -> BsonString(id),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString(s"""{"sessionId":"$id-session"}""".getBytes("UTF-8"))
  }

  /**
   * Lazy, so each user and session is written once, when a request first uses that cookie.
   */
  lazy val editor: String = signedIn("viz-editor", "mod-viz", "mod-viz-interactive", "mod-viz-interactive-edit", "mod-datasets", "mod-dashboard")
  lazy val viewer: String = signedIn("viz-viewer", "mod-viz", "mod-viz-interactive")

  def request(cookie: String, path: String): HttpRequest.Builder =
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  /**
   * get and post send the editor's cookie unless another cookie is passed.
   */
  def get(path: String, cookie: String = editor): HttpResponse[String] = send(request(cookie, path).GET())
  def post(path: String, body: String, cookie: String = editor): HttpResponse[String] =
    send(request(cookie, path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
  /**
   * A body that is not JSON fails the test, showing the status and the body.
   */
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(_ => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)

  def addViz(name: String): String = {
    // An empty copyFrom and no workgroups make a fresh visualisation. Its _id is returned, and any
    // reply without one fails the test.
    val added = post("/viz/add", s"""{"name":"$name","copyFrom":"","workgroups":[]}""")
    assertEquals(added.statusCode, 200, added.body)
    json(added).hcursor.get[String]("_id").fold(_ => fail(added.body), identity)
  }

  /**
   * stripMargin joins the two lines into one JSON document. It picks bar-chart and the blues
   * palette, with every data selection empty.
   */
  val settings = """{"vizId":"bar-chart","palette":"blues","options":{},
                   |"data":{"fields":[],"rows":[],"columns":[],"measures":[],"dimFilters":{}}}""".stripMargin

  test("add a visualisation, list it, and save its settings in the interactive designer") {
    val id = addViz("Sales chart")
    assert(get("/viz/data").body.contains("Sales chart"))
    assert(get("/viz-interactive/list").body.contains("Sales chart"))
    assertEquals(post(s"/viz-interactive/save/$id", settings).statusCode, 200)
    // The saved settings come back under settings in the visualisation's record.
    assertEquals(json(get(s"/viz/data/$id")).hcursor.downField("settings").get[String]("vizId"), Right("bar-chart"))
  }

  test("a new visualisation is offered to the user's dashboards") {
    val id = addViz("Board chart")
    // A dashboard owned by viz-editor is written straight into the Dashboards collection. Its
    // visualisations listing must then include the new id.
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Dashboards")).insertOneT(
      Document("_id" -> "board", "name" -> "Board", "owner" -> "viz-editor")).runSyncUnsafe(10.seconds)
    val offered = get("/dashboard/board/visualisations")
    assert(offered.body.contains(id), offered.body)
  }

  test("saving settings needs the edit privilege, and an unknown visualisation is refused") {
    val id = addViz("Viewer chart")
    // The viewer lacks mod-viz-interactive-edit, so saving gives 403. For the editor, an unknown
    // id gives 400 rather than 404.
    assertEquals(post(s"/viz-interactive/save/$id", settings, viewer).statusCode, 403)
    assertEquals(post("/viz-interactive/save/no-such-viz", settings).statusCode, 400)
  }

  test("the designer offers the datasets a visualisation may use and a dataset's schema") {
    val temp = Elixir.get[MongoDB].temp
    new RichMongoCollection(temp.getCollection("Orders")).insertManyT(List(
      Document("region" -> "north", "amount" -> BsonInt32(5)))).runSyncUnsafe(10.seconds)
    // The schema is inferred from the one sample document in the temp database's Orders
    // collection, and the body is an empty JSON array.
    val schema = json(post(s"/datasets/infer-schema/${temp.name}/Orders", "[]"))
    // If the inferred reply has a fields member, that member is saved as the dataset's schema.
    // Otherwise the whole reply is saved.
    val saved = post("/datasets/data", Json.obj(
      "name" -> Json.fromString("orders"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(temp.name),
      "collection" -> Json.fromString("Orders"), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> schema.hcursor.downField("fields").focus.getOrElse(schema),
      "access" -> Json.obj("roles" -> Json.arr())).noSpaces)
    assertEquals(saved.statusCode, 200, saved.body)

    val id = addViz("Orders chart")
    // A visualisation added after the dataset must list orders among the datasets it may use.
    assert(get(s"/viz/$id/datasets").body.contains("orders"), get(s"/viz/$id/datasets").body)
    val fields = get("/viz-interactive/schema/orders")
    assertEquals(fields.statusCode, 200, fields.body)
    assert(fields.body.contains("region") && fields.body.contains("amount"), fields.body)
    // The schema lookup names a dataset, and an unknown name gives 404.
    assertEquals(get("/viz-interactive/schema/no-such-dataset").statusCode, 404)
  }
}
