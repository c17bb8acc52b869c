/*
 * Drives the GIS explorer modules over HTTP as a signed-in user holding their four privileges. One
 * test adds an explorer, finds it in the list, opens it, saves a changed zoom and reads it back,
 * and checks that an unknown id answers 400. The other inserts a GeoLayer document straight into
 * the database and fetches it through the layer endpoints.
 */
package ambience.gis

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.collection.immutable.Document

/** The GIS explorers modules in the running program, used over HTTP by a signed-in user. */
class GisTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-gis-explorers", "mod-gis-explorers-edit", "mod-gis-explorer", "mod-gis-explorer-edit"))
  import platform._

  test("add an explorer, list it, open it in the map explorer and save a change to it") {
    val added = post("/gis-explorers/add", """{"name":"Roads","copyFrom":"","providerId":"Leaflet"}""")
    assertEquals(added.statusCode, 200, added.body)
    // An answer without a string _id fails the test and shows the body.
    val id = json(added).hcursor.get[String]("_id").fold(_ => fail(added.body), identity)
    assert(get("/gis-explorers/data").body.contains("Roads"))

    val opened = get(s"/gis-explorer/?id=$id&name=Roads")
    assertEquals(opened.statusCode, 200, opened.body)
    val explorer = json(opened)
    // An opened explorer carries the version of the Leaflet provider model, since the add request
    // named Leaflet.
    assertEquals(explorer.hcursor.get[String]("version"), Right(provider.mpleaflet.Model.version))

    // Sets mapSettings.zoom on the opened document and returns to its root, so the whole explorer
    // is what gets saved.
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
