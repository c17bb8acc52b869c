/*
 * Drives the workgroups module over HTTP as a signed-in user holding the mod-workgroups privilege,
 * through the request helpers imported from one shared platform. One test saves a workgroup,
 * checks that the listing shows only its id and name, and opens the downloaded zip. The other
 * uploads a workgroup file that carries a dataset artifact. It then reads the Datasets collection
 * straight from the codex store to see which workgroups the stored dataset names.
 */
package ambience.workgroups

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexDB, CodexFilter}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonString

/** The workgroups module in the running program, used over HTTP by a signed-in user. */
class WorkgroupsTest extends munit.FunSuite {
  /**
   * Built once with the suite, so both tests share one server and its data; the listing check in
   * the first test expects exactly one workgroup.
   */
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
    // Only the first zip entry is checked: its name is the workgroup's name followed by
    // ".workgroup.json".
    assertEquals(Option(entries.getNextEntry).map(_.getName), Some("Sales.workgroup.json"))
  }

  test("a workgroup file uploaded under its own name keeps its dataset in the workgroup") {
    val file = parse("""{"_id":"wg-ops","version":1,"name":"Ops","access":{"roles":[]},"artifactLists":[{"supplierId":"datasets",
      "artifacts":[{"_id":{"$oid":"65a000000000000000000001"},"name":"ops-orders","datasetType":"MongoDB","database":"main",
      "collection":"Orders","workgroups":["wg-ops"]}]}]}""").toOption.get
    // The name field is left empty and overwrite is off, so the upload goes by the file's own name
    // and content.
    val uploaded = postForm("/workgroups/upload", List("name" -> "", "overwrite" -> "false"), "Ops.workgroup.json" -> file.noSpaces.getBytes("UTF-8"))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val dataset = Elixir.get[CodexDB].getCodexCollection("Datasets")
      .flatMap(_.findO(CodexFilter.Eq("name", BsonString("ops-orders"))).toListL).runSyncUnsafe(10.seconds)
    // The workgroups array goes through its Java list's toString, so a single id "wg-ops" reads as
    // one BsonString in brackets.
    assertEquals(dataset.map(_.get[org.bson.BsonArray]("workgroups").map(_.getValues.toString)), List(Some("[BsonString{value='wg-ops'}]")), uploaded.body)
  }
}
