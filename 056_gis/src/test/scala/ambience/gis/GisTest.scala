package ambience.gis

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The GIS explorers modules in the running program, used over HTTP by a signed-in user. */
class GisTest extends munit.FunSuite {

  lazy val cookie: String = {
    EtlTestSupport.ready
    val id = "gis-user"
    (for {
      users    <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(id), "name" -> BsonString(id), "email" -> BsonString(s"$id@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(
                      List("mod-gis-explorers", "mod-gis-explorers-edit", "mod-gis-explorer", "mod-gis-explorer-edit").map(BsonString(_)))))
      sessions <- Elixir.get[CodexDB].getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString(s"$id-session"), "userId" -> BsonString(id),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString(s"""{"sessionId":"$id-session"}""".getBytes("UTF-8"))
  }

  def request(path: String): HttpRequest.Builder =
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def post(path: String, body: String): HttpResponse[String] =
    send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(_ => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)

  test("add an explorer, list it, open it in the map explorer and save a change to it") {
    val added = post("/gis-explorers/add", """{"name":"Roads","copyFrom":"","providerId":"Leaflet"}""")
    assertEquals(added.statusCode, 200, added.body)
    val id = json(added).hcursor.get[String]("_id").fold(_ => fail(added.body), identity)
    assert(get("/gis-explorers/data").body.contains("Roads"))

    val opened = get(s"/gis-explorer/?id=$id&name=Roads")
    assertEquals(opened.statusCode, 200, opened.body)
    val explorer = json(opened)
    assertEquals(explorer.hcursor.get[String]("version"), Right(provider.mpleaflet.Model.version))

    val zoomed = explorer.hcursor.downField("mapSettings").downField("zoom").withFocus(_ => Json.fromInt(13)).top.get
    assertEquals(post("/gis-explorer/save", zoomed.noSpaces).statusCode, 200)
    assertEquals(json(get(s"/gis-explorer/?id=$id&name=Roads")).hcursor.downField("mapSettings").get[Int]("zoom"), Right(13))
    assertEquals(get("/gis-explorer/?id=no-such-explorer").statusCode, 400)
  }

  test("the stored map layers are listed and one is served by name") {
    Elixir.get[CodexDB].getCodexCollection("GeoLayer").flatMap(_.insertOneT(Document(
      "name" -> "rivers", "type" -> "FeatureCollection", "features" -> BsonArray()))).runSyncUnsafe(10.seconds)
    assert(get("/gis-explorer/layers").body.contains("rivers"))
    val layer = get("/gis-explorer/layer/rivers")
    assertEquals(layer.statusCode, 200, layer.body)
    assertEquals(json(layer).hcursor.get[String]("type"), Right("FeatureCollection"))
  }
}
