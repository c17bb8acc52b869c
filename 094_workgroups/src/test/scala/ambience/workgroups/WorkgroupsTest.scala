package ambience.workgroups

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import ambience.SignedInPlatform
import io.circe.Json

/** The workgroups module in the running program, used over HTTP by a signed-in user. */
class WorkgroupsTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-workgroups"))
  import platform._

  test("a saved workgroup is listed and downloads as a zip holding it") {
    val saved = post("/workgroups/data", Json.obj("name" -> Json.fromString("Sales"), "access" -> Json.obj("roles" -> Json.arr())))
    assertEquals(saved.statusCode, 200, saved.body)
    val id = json(saved).hcursor.get[String]("_id").toOption.get
    assertEquals(json(get("/workgroups/all")), Json.arr(Json.obj("id" -> Json.fromString(id), "name" -> Json.fromString("Sales"))))
    val zip = getBytes(s"/workgroups/download/$id")
    assertEquals(zip.statusCode, 200)
    val entries = new ZipInputStream(new ByteArrayInputStream(zip.body))
    assertEquals(Option(entries.getNextEntry).map(_.getName), Some("Sales.workgroup.json"))
  }
}
