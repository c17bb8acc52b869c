/*
 * Inserts documents straight into collections of the "data" database, then requests them from
 * /export/data in each export type. The returned bytes are decoded with a matching reader: CSV
 * split on commas, JSON as text, gzip through GZIPInputStream, BSON through RawBsonDocument and
 * XLSX through POI. The orders fixture is a lazy Unit, so its three documents are inserted once
 * per suite instance however many tests touch it. Schema inference is checked through
 * /export/infer-schema.
 */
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
  /**
   * Raises munit's per-test limit to 180 seconds.
   */
  override val munitTimeout = 180.seconds

  /** data.<collection> with the given documents, in this order. */
  def insert(collection: String, docs: Document*): Unit = {
    started
    RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("data").getCollection(collection))
      .insertManyT(docs).runSyncUnsafe(30.seconds)
  }

  /**
   * Worked data: pen has qty 3, ink 12 and pad 20.
   */
  lazy val orders: Unit =
    insert("orders", Document("item" -> "pen", "qty" -> 3), Document("item" -> "ink", "qty" -> 12), Document("item" -> "pad", "qty" -> 20))

  /** The export of data.orders with qty > 10, as the page asks for it. */
  def exported(exportType: String, gzip: Boolean = false): Array[Byte] = {
    orders
    // The filter qty > 10, typed Int32, keeps ink and pad and drops pen.
    exported("orders", exportType, gzip, Json.obj("name" -> Json.fromString("qty"), "op" -> Json.fromString("gt"),
      "dataType" -> Json.fromString("Int32"), "value" -> Json.fromString("10")))
  }

  /** The export of data.<collection> with the given filters, as the page asks for it. */
  def exported(collection: String, exportType: String, gzip: Boolean, filters: Json*): Array[Byte] = {
    // _id is discarded and metadata left out, so the rows hold only the inserted fields.
    val info = Json.obj("exportId" -> Json.fromString("e1"), "database" -> Json.fromString("data"), "collection" -> Json.fromString(collection),
      "exportType" -> Json.fromString(exportType), "filters" -> Json.fromValues(filters),
      "discardList" -> Json.arr(Json.fromString("_id")), "discardMetadata" -> Json.True, "gzipExport" -> Json.fromBoolean(gzip))
    val response = postBytes("/export/data", info.noSpaces)
    assertEquals(response.statusCode, 200, new String(response.body, "UTF-8"))
    response.body
  }

  def text(bytes: Array[Byte]) = new String(bytes, "UTF-8")

  test("a collection is exported as CSV, XLSX, JSON and BSON with a filter, and gzipped") {
    val csv = text(exported("csv")).linesIterator.toList
    // tail skips the header row, and quotes are stripped from each cell. Keeping only ink or pad
    // gives [[ink], [pad]] in insertion order.
    assertEquals(csv.tail.map(_.split(",").toList.map(_.replace("\"", "")).filter(v => v == "ink" || v == "pad")), List(List("ink"), List("pad")))

    val json = text(exported("json"))
    assert(json.contains("ink") && json.contains("pad") && !json.contains("pen"), json)

    val gunzipped = text(new GZIPInputStream(new ByteArrayInputStream(exported("json", gzip = true))).readAllBytes())
    // The gzipped export must decompress to exactly the plain JSON export.
    assertEquals(gunzipped, json)

    val bson = exported("bson")
    // The BSON export is documents laid end to end. Each document starts with its length as a
    // little-endian int32, so RawBsonDocument reads just the first one, which is ink because pen
    // was filtered out.
    val first = new RawBsonDocument(bson, 0, java.nio.ByteBuffer.wrap(bson).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0))
    assertEquals(first.getString("item").getValue, "ink")

    val wb = new XSSFWorkbook(new ByteArrayInputStream(exported("xlsx")))
    val sheet = wb.getSheetAt(0)
    // Row 0 is the header and is skipped. Null cells are dropped before their text is compared.
    val items = (1 to sheet.getLastRowNum).map(r => sheet.getRow(r)).map(row =>
      (0 until row.getLastCellNum).map(c => row.getCell(c)).filter(_ != null).map(_.toString).filter(v => v == "ink" || v == "pad")).flatten
    assertEquals(items.toList, List("ink", "pad"))
  }

  test("a nested field's CSV column is empty where the parent field holds a scalar") {
    insert("nested", Document("a" -> Document("b" -> 1)), Document("a" -> 5))
    // The limit -1 keeps trailing empty fields, so a row ending in an empty column still has that
    // column.
    val rows = text(exported("nested", "csv", false)).linesIterator.toList.map(_.split(",", -1).toList)
    val ab   = rows.head.indexOf("a.b")
    // Worked case: {a:{b:1}} gives "1" in column a.b, and {a:5} gives "".
    assertEquals(rows.tail.map(_(ab)), List("1", ""))
  }

  /** The fields of data.<collection>'s inferred schema. */
  def inferred(collection: String): Vector[Json] = {
    // A bodiless POST is sent through the raw client.
    val response = TestPlatform.client.send(request(s"/export/infer-schema/data/$collection").POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
      java.net.http.HttpResponse.BodyHandlers.ofString())
    // .get throws if the reply has no "fields" array.
    json(response).hcursor.downField("fields").focus.flatMap(_.asArray).get
  }

  test("a collection's schema is inferred") {
    orders
    val types = inferred("orders").map(f => f.hcursor.get[String]("name").toOption.get -> f.hcursor.get[String]("dataType").toOption.get).toMap
    assertEquals(types.get("item"), Some("String"))
    assertEquals(types.get("qty"), Some("Int32"))
  }

  // null comes first, then "a" and "b". The type must be String, and the choices a and b.
  test("a field whose first value is null is inferred from its later values") {
    insert("nulls", Document("v" -> org.mongodb.scala.bson.BsonNull()), Document("v" -> "a"), Document("v" -> "b"))
    val v = inferred("nulls").find(_.hcursor.get[String]("name") == Right("v")).get
    assertEquals(v.hcursor.get[String]("dataType"), Right("String"), v.noSpaces)
    assertEquals(v.hcursor.downField("properties").get[List[String]]("choices"), Right(List("a", "b")), v.noSpaces)
  }
}
