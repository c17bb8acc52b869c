/*
 * Tests chain-set storage in the etl module through EtlTestSupport's signed-in HTTP calls. It
 * covers create, read, update, copy and delete, uploads as JSON and as a zip, bulk download, and
 * lookup by a name in square brackets, including through imports. Chain sets are stored under
 * fixed ids and names, so each test uses its own.
 */
package ambience.etl

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import io.circe.Json
import ambience.TestPlatform
import monix.execution.Scheduler.Implicits.global
import scala.concurrent.duration._
import EtlTestSupport._

class ChainSetsTest extends munit.FunSuite {
  /**
   * Allows each test longer than munit's default timeout.
   */
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  test("a chain set is added, read, updated and deleted") {
    val added = post("/etl/add", """{"name":"Added","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    val id = json(added).hcursor.get[String]("_id").toOption.get

    val read = json(get(s"/etl/data/$id"))
    // A new chain set is owned by the user who added it and starts enabled.
    assertEquals(read.hcursor.get[String]("owner"), Right(user.id))
    assertEquals(read.hcursor.get[Boolean]("enabled"), Right(true))

    // the designer sends the whole chain set, its defaults filled in
    val updated = ETLChainSet.migrate(read).deepMerge(Json.obj("description" -> Json.fromString("changed"), "enabled" -> Json.False))
    assertEquals(post("/etl/data", updated.noSpaces).statusCode, 200)
    assertEquals(json(get(s"/etl/data/$id")).hcursor.get[String]("description"), Right("changed"))
    assert(json(get("/etl/data")).asArray.get.exists(_.hcursor.get[String]("_id") == Right(id)))

    val copy = json(post("/etl/add", s"""{"name":"Copied","copyFrom":"$id"}"""))
    // copyFrom copies the source's content, the changed description included, under a fresh _id.
    assertEquals(copy.hcursor.get[String]("description"), Right("changed"))
    assertNotEquals(copy.hcursor.get[String]("_id"), Right(id))

    assertEquals(post(s"/etl/data-delete/$id", "").statusCode, 200)
    assertEquals(get(s"/etl/data/$id").statusCode, 404)
  }

  test("chain sets are uploaded as JSON and as a zip, and downloaded in bulk") {
    store(chainSet("cs-up1", "Uploaded One", chain("main", step("json.Record", Json.obj()))))
    assertEquals(json(get("/etl/data/cs-up1")).hcursor.downField("chains").downField("main").get[String]("name"), Right("main"))

    val zipBytes = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(zipBytes)
    for ((id, name) <- List("cs-up2" -> "Uploaded Two", "cs-up3" -> "Uploaded Three")) {
      zip.putNextEntry(new ZipEntry(s"$name.chainset.json"))
      zip.write(chainSet(id, name).noSpaces.getBytes("UTF-8"))
      zip.closeEntry()
    }
    zip.close()
    // With overwrite false, each of the two zip entries gets its own result, and neither is an
    // error.
    val uploaded = postForm("/etl/upload-zip", Map("overwrite" -> "false"), Some("sets.zip" -> zipBytes.toByteArray))
    assertEquals(json(uploaded).asArray.get.flatMap(_.hcursor.get[Boolean]("error").toOption), Vector(false, false))
    assertEquals(get("/etl/data/cs-up3").statusCode, 200)

    // The form posts the file name, extension and a URL-encoded JSON array of ids. The reply is a
    // zip with one entry per chain set, named after it.
    val download = TestPlatform.client.send(
      request("/etl/bulk/download").header("Content-Type", "application/x-www-form-urlencoded")
        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
          "filename=sets&extension=chainset.json&ids=" + java.net.URLEncoder.encode("""["cs-up1","cs-up2"]""", "UTF-8"))).build(),
      java.net.http.HttpResponse.BodyHandlers.ofByteArray())
    assertEquals(download.statusCode, 200)
    val entries = {
      val in = new ZipInputStream(new ByteArrayInputStream(download.body))
      // Sorted, so the check does not depend on the order of entries in the zip.
      Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList.sorted
    }
    assertEquals(entries, List("Uploaded One.chainset.json", "Uploaded Two.chainset.json"))
  }

  test("a chain set is found by its name written in square brackets") {
    store(chainSet("cs-bracketed", "Bracketed"))
    // The bracketed name resolves to the chain set stored under the plain name.
    val found = ChainSetLoader.getRawChainSet(user, ChainSetName("[Bracketed]")).runSyncUnsafe(10.seconds)
    assertEquals(found.map(_.name), Some("Bracketed"))
  }

  test("a chain set listed with its imports takes the chains of one imported by its name in square brackets") {
    store(chainSet("cs-lib", "Lib", chain("load", step("json.Record", Json.obj()))))
    store(chainSet("cs-app", "App").deepMerge(Json.obj("imports" -> Json.arr(Json.fromString("[Lib]")))))
    val app = json(get("/etl/available-chainsets")).asArray.get.find(_.hcursor.get[String]("name") == Right("App")).get
    // An imported chain is listed prefixed with the bracketed name of its chain set. App has no
    // chains of its own, so this is its whole list.
    assertEquals(app.hcursor.get[List[String]]("chains"), Right(List("[Lib]load")))
  }
}
