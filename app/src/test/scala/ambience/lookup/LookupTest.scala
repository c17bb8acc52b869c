/*
 * Starts the program with the lookup and maintainer modules and drives the lookup endpoints over
 * HTTP. One test switches maintenance mode on and off and saves the hidden-modules list. The other
 * adds, lists, updates and deletes a colour entry, and checks the saved value through
 * ColorsRegistry as well. Both tests share one platform; the colour test expects the colour and
 * regex tables to hold nothing it did not add.
 */
package ambience.lookup

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.ui.ColorsRegistry
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

/** The lookup module in the running program: maintenance mode, hidden modules and the lookup tables. */
class LookupTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-lookup", "mod-maintainer"))
  import platform._

  test("a maintainer switches maintenance mode on and off; the hidden modules are saved and listed") {
    assertEquals(get("/lookup/maintenance-mode").body, "false")
    assertEquals(post("/lookup/maintenance-mode-on", Json.obj()).statusCode, 200)
    assertEquals(get("/lookup/maintenance-mode").body, "true")
    assertEquals(post("/lookup/maintenance-mode-off", Json.obj()).statusCode, 200)
    assertEquals(get("/lookup/maintenance-mode").body, "false")
    assertEquals(post("/lookup/modules-hidden", Json.arr(Json.fromString("gis"))).statusCode, 200)
    assertEquals(json(get("/lookup/modules-hidden")), Json.arr(Json.fromString("gis")))
    // The hidden-modules list must be a JSON array; a JSON object is refused with 400.
    assertEquals(post("/lookup/modules-hidden", Json.obj()).statusCode, 400)
  }

  test("a colour is added, listed, supplied to the colours registry, changed and deleted") {
    assertEquals(post("/lookup/color/add", Json.obj("name" -> Json.fromString("brand"), "value" -> Json.fromString("#112233"))).statusCode, 200)
    val entry = json(get("/lookup/color/data")).asArray.get.head
    assertEquals(entry.hcursor.get[String]("name"), Right("brand"))
    // The registry's colour is compared in upper-case hex, so "#112233" written here must read
    // back equal.
    assertEquals(ColorsRegistry.getAll.runSyncUnsafe(10.seconds).get("brand").map(_.toHexString.toUpperCase), Some("#112233"))
    assertEquals(json(get("/lookup/regex/data")), Json.arr())
    // The update posts the listed entry with only its value replaced, so it carries whatever id
    // fields the data call returned.
    assertEquals(post("/lookup/color/update", entry.deepMerge(Json.obj("value" -> Json.fromString("#445566")))).statusCode, 200)
    assertEquals(json(get("/lookup/color/data")).asArray.get.map(_.hcursor.get[String]("value").toOption.get), Vector("#445566"))
    assertEquals(post("/lookup/color/delete", entry).statusCode, 200)
    assertEquals(json(get("/lookup/color/data")), Json.arr())
  }
}
