package ambience.ie

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.GZIPInputStream

import scala.concurrent.duration._

import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.bson.RawBsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.TestPlatform
import IETestSupport._

/** A collection taken out of MongoDB through the export module. */
class ExportTest extends munit.FunSuite {
  override val munitTimeout = 180.seconds

  lazy val orders: Unit = {
    started
    RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("data").getCollection("orders"))
      .insertManyT(Seq(Document("item" -> "pen", "qty" -> 3), Document("item" -> "ink", "qty" -> 12), Document("item" -> "pad", "qty" -> 20)))
      .runSyncUnsafe(30.seconds)
  }

  /** The export of data.orders with qty > 10, as the page asks for it. */
  def exported(exportType: String, gzip: Boolean = false): Array[Byte] = {
    orders
    val info = Json.obj("exportId" -> Json.fromString("e1"), "database" -> Json.fromString("data"), "collection" -> Json.fromString("orders"),
      "exportType" -> Json.fromString(exportType),
      "filters" -> Json.arr(Json.obj("name" -> Json.fromString("qty"), "op" -> Json.fromString("gt"), "dataType" -> Json.fromString("Int32"),
        "value" -> Json.fromString("10"))),
      "discardList" -> Json.arr(Json.fromString("_id")), "discardMetadata" -> Json.True, "gzipExport" -> Json.fromBoolean(gzip))
    val response = postBytes("/export/data", info.noSpaces)
    assertEquals(response.statusCode, 200, new String(response.body, "UTF-8"))
    response.body
  }

  def text(bytes: Array[Byte]) = new String(bytes, "UTF-8")

  test("a collection is exported as CSV, XLSX, JSON and BSON with a filter, and gzipped") {
    val csv = text(exported("csv")).linesIterator.toList
    assertEquals(csv.tail.map(_.split(",").toList.map(_.replace("\"", "")).filter(v => v == "ink" || v == "pad")), List(List("ink"), List("pad")))

    val json = text(exported("json"))
    assert(json.contains("ink") && json.contains("pad") && !json.contains("pen"), json)

    val gunzipped = text(new GZIPInputStream(new ByteArrayInputStream(exported("json", gzip = true))).readAllBytes())
    assertEquals(gunzipped, json)

    val bson = exported("bson")
    val first = new RawBsonDocument(bson, 0, java.nio.ByteBuffer.wrap(bson).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0))
    assertEquals(first.getString("item").getValue, "ink")

    val wb = new XSSFWorkbook(new ByteArrayInputStream(exported("xlsx")))
    val sheet = wb.getSheetAt(0)
    val items = (1 to sheet.getLastRowNum).map(r => sheet.getRow(r)).map(row =>
      (0 until row.getLastCellNum).map(c => row.getCell(c)).filter(_ != null).map(_.toString).filter(v => v == "ink" || v == "pad")).flatten
    assertEquals(items.toList, List("ink", "pad"))
  }

  test("a collection's schema is inferred") {
    orders
    val response = TestPlatform.client.send(request("/export/infer-schema/data/orders").POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
      java.net.http.HttpResponse.BodyHandlers.ofString())
    val fields = json(response).hcursor.downField("fields").focus.flatMap(_.asArray).get
    val types  = fields.map(f => f.hcursor.get[String]("name").toOption.get -> f.hcursor.get[String]("dataType").toOption.get).toMap
    assertEquals(types.get("item"), Some("String"))
    assertEquals(types.get("qty"), Some("Int32"))
  }
}
