package ambience.ocr

import java.net.URLEncoder
import java.nio.file.{Files, Paths}

import scala.concurrent.duration._

import ambience.{SignedInPlatform, TestPlatform}
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/** The OCR module in the running program, with one enabled host, opened by a signed-in user. */
class OCRTest extends munit.FunSuite {
  // the part's page templates (ocr/_index.html) as the web root
  val webRoot = Iterator.iterate(Paths.get("").toAbsolutePath)(_.getParent).takeWhile(_ != null)
    .map(_.resolve("070_ocr/src/main/web")).find(Files.isDirectory(_)).get

  // the host's settings as an installation writes them (HOCON, typed values)
  val settings = Files.createTempFile("ocr", ".conf")
  Files.writeString(settings, """ambience.ocr.hosts.scans { enabled = true, class = "ambience.ocr.host.DefaultHost", path = "scans", title = "Scanned Forms",
    canUpload = true, ocr { store = "mem" } }""")

  val platform = new SignedInPlatform(List(classOf[OCRModule]), List("mod-ocr", "mod-ocr-upload", "mod-ocr-edit"), Map(
    "config.file"          -> settings.toString,
    "ambience.web.root"    -> webRoot.toString,
    "ambience.ocr.enabled" -> "true",
    // the database the workflow instances live in, by connection-pool name
    "elixir.data.mongodb.test.connectionString" -> s"mongodb://127.0.0.1:${TestPlatform.mongoPort}",
    "elixir.data.mongodb.test.database.wfdb"    -> "wfdata",
    "ambience.binary-store.locations.mem.class" -> "ambience.etl.MemoryLocation"))
  import platform._

  test("the OCR page opens for a workflow instance's group, and its launcher starts the OCR frame on that item") {
    val params = Map("form" -> "claim", "workflow" -> "wf-1", "instanceId" -> "inst-1", "group" -> "receipts", "formTitle" -> "Claim")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val page = get(s"/ocr/scans/index.html?$params")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("<title>Scanned Forms</title>"), page.body)
    val launcher = "src=\"([^\"]+/elx-launcher.js)\"".r.findFirstMatchIn(page.body).get.group(1)
    val js = get(s"/ocr/scans/$launcher")
    assertEquals(js.statusCode, 200, js.body)
    assert(js.body.contains("new OCRFrameLoader(\"\", 0, [{\"form\":\"claim\",\"workflow\":\"wf-1\",\"instanceId\":\"inst-1\""), js.body)
  }

  test("a host that is not configured is not found, and the page needs its url parameters") {
    assertEquals(get("/ocr/other/index.html").statusCode, 404)
    assertEquals(get("/ocr/scans/index.html?form=claim").statusCode, 404)
  }

  /** A claim instance as the workflow part stores it (its workflow names the database and collection), loaded into OCR. */
  def loadClaim(instanceId: String) = {
    val mongo = Elixir.get[MongoDB]
    def cltn(db: String, name: String) = new RichMongoCollection(mongo.mongoClient.getDatabase(db).getCollection[Document](name))
    cltn(mongo.database.name, "Workflows").insertOneT(Document("""{"_id": "wf-2", "database": "wfdb", "collection": "Claims"}"""))
      .onErrorHandle(_ => ()).runSyncUnsafe(10.seconds)
    cltn("wfdata", "Claims").insertOneT(Document(s"""{"_id": "$instanceId", "elxPrivate": {}, "elxPublic": {"title": "Claim",
      "receipts": {"amount": "12.50", "ocr": {"fields": [{"id": "amount", "label": "Amount", "type": "decimal"}]}}}}"""))
      .runSyncUnsafe(10.seconds)
    post("/ocr/scans/load", parse(s"""{"form": "claim", "workflow": "wf-2", "instanceId": "$instanceId", "group": "receipts",
      "groupLabel": "Receipts", "formTitle": "Claim", "field": "amount"}""").toOption.get)
  }

  test("loading a workflow instance's group builds its OCR state from the group's fields, and keeps it for the next load") {
    started
    val loaded = loadClaim("inst-2")
    assertEquals(loaded.statusCode, 200, loaded.body)
    val body = json(loaded)
    assertEquals(body.hcursor.downField("fvMap").get[String]("amount"), Right("12.50"))
    assertEquals(body.hcursor.downField("state").downField("fields").downArray.get[String]("id"), Right("amount"))
    assertEquals(body.hcursor.downField("state").get[String]("i18nLanguage"), Right("en"))
    val again = post("/ocr/scans/load", parse("""{"form": "claim", "workflow": "wf-2", "instanceId": "inst-2", "group": "receipts",
      "groupLabel": "Receipts", "formTitle": "Claim", "field": "amount"}""").toOption.get)
    assertEquals(json(again).hcursor.downField("state").get[String]("_id"), Right("inst-2"))
  }

  test("a scan uploaded to a loaded group is listed with its page image, which is then served") {
    started
    assertEquals(loadClaim("inst-3").statusCode, 200)
    val scan = OCRRunnerTest.png("4711")
    val b    = "----ocr-test-boundary"
    val body = s"--$b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\ninst-3\r\n".getBytes("UTF-8") ++
      s"--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scan.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8") ++
      scan ++ s"\r\n--$b--\r\n".getBytes("UTF-8")
    val uploaded = send(request("/ocr/scans/upload/add").header("Content-Type", s"multipart/form-data; boundary=$b")
      .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body)))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val upload = json(uploaded).hcursor.downField("uploads").downArray
    assertEquals(upload.get[String]("name"), Right("scan.png"))
    val imageId = upload.downField("imageInfoList").downArray.get[String]("id").toOption.get
    val image = send(request(s"/ocr/scans/image/$imageId").GET())
    assertEquals(image.statusCode, 200)
  }
}
