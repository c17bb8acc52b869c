/*
 * Exercises the import flow. A file posted to /import/file returns an analysis holding fileInfo, a
 * temp collection and fields with an autoDetectedType; XLSX files carry sheets instead. settings
 * turns an analysis into an import request that uses the detected types as the schema.
 * /import/import copies the temp data into data.<collection> and reports a count, and
 * /import/revert with the same settings empties it. Files are built in memory: gzip wraps bytes,
 * and xlsx builds a small sheet.
 */
package ambience.ie

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

import io.circe.Json
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonInt64, BsonString}

import IETestSupport._

/** Files brought into MongoDB through the import module: upload and type analysis, import, revert. */
class ImportTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  /**
   * gz.close() writes the gzip trailer, so it must come before toByteArray or the stream would be
   * cut short.
   */
  def gzip(bytes: Array[Byte]): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val gz  = new GZIPOutputStream(out)
    gz.write(bytes); gz.close()
    out.toByteArray
  }

  def xlsx: Array[Byte] = {
    val wb  = new XSSFWorkbook()
    val sh  = wb.createSheet("People")
    // A header row and two data rows. The first name holds an apostrophe and double quotes, which
    // the import must keep unchanged.
    List(List("name", "age"), List("it's \"x\"", "31"), List("bob", "42")).zipWithIndex.foreach { case (cells, r) =>
      val row = sh.createRow(r)
      // In data rows the age column is written as a numeric cell (31 becomes 31.0); every other
      // cell is text.
      cells.zipWithIndex.foreach { case (v, c) => if (r > 0 && c == 1) row.createCell(c).setCellValue(v.toDouble) else row.createCell(c).setCellValue(v) }
    }
    val out = new ByteArrayOutputStream
    wb.write(out); wb.close()
    out.toByteArray
  }

  /** The analysis of one uploaded file. */
  def analyse(filename: String, bytes: Array[Byte]): Json = {
    // No form fields besides the file. The reply is an array of analyses, one per file, and head
    // takes the first.
    val response = postForm("/import/file", Map.empty, filename -> bytes)
    assertEquals(response.statusCode, 200, response.body)
    json(response).asArray.get.head
  }

  /** Each field's detected type by name (besides the _id each stored record gets). */
  def types(fields: Json): Map[String, String] =
    // .toOption.get throws if a field lacks a name or type. _id is removed because every stored
    // record gets one.
    fields.asArray.get.map(f => f.hcursor.get[String]("name").toOption.get -> f.hcursor.get[String]("autoDetectedType").toOption.get).toMap - "_id"

  /** The settings that import the analysed temp collection into data.<collection> with the detected types. */
  def settings(analysis: Json, fields: Json, tempCollection: String, collection: String, itemName: String): Json = {
    val fileInfo = analysis.hcursor.downField("fileInfo").focus.get
    // fileInfo is passed back unchanged. Each schema field keeps only the name, with its
    // autoDetectedType sent as dataType. itemId is the collection name plus "-1".
    Json.obj(
      "importId" -> Json.obj("value" -> Json.fromString(collection)),
      "itemId" -> Json.obj("value" -> Json.fromString(collection + "-1")),
      "itemName" -> Json.obj("value" -> Json.fromString(itemName)),
      "fileInfo" -> fileInfo, "name" -> Json.fromString(collection), "description" -> Json.fromString(""),
      "category" -> Json.fromString("test"), "database" -> Json.fromString("data"), "collection" -> Json.fromString(collection),
      "tempCollection" -> Json.fromString(tempCollection), "action" -> Json.fromString("new"), "stripIdField" -> Json.True,
      "originalSchemaChanged" -> Json.False,
      "schema" -> Json.obj("fields" -> Json.fromValues(fields.asArray.get.map(f =>
        Json.obj("name" -> f.hcursor.downField("name").focus.get, "dataType" -> f.hcursor.downField("autoDetectedType").focus.get)))))
  }

  test("CSV, XLSX, JSON and gzipped JSON-lines files are analysed, imported into a collection and reverted") {
    // Worked case: ann and bob are String, 31 is Int32, and 1.5 is Double.
    val csv = analyse("people.csv", "name,age,score\nann,31,1.5\nbob,42,2.25\n".getBytes("UTF-8"))
    assertEquals(types(csv.hcursor.downField("fields").focus.get), Map("name" -> "String", "age" -> "Int32", "score" -> "Double"))

    val json = analyse("people.json", """[{"name":"ann","age":31},{"name":"bob","age":42}]""".getBytes("UTF-8"))
    assertEquals(types(json.hcursor.downField("fields").focus.get), Map("name" -> "String", "age" -> "Int32"))

    // The .jsonl.gz name and gzipped bytes together check line-delimited JSON read through
    // decompression.
    val jsonl = analyse("people.jsonl.gz", gzip("{\"name\":\"ann\"}\n{\"name\":\"bob\"}\n".getBytes("UTF-8")))
    assertEquals(types(jsonl.hcursor.downField("fields").focus.get), Map("name" -> "String"))

    val xl    = analyse("people.xlsx", xlsx)
    // An XLSX analysis lists its sheets; the test takes the first.
    val sheet = xl.hcursor.downField("sheets").downArray
    assertEquals(sheet.downField("name").get[String]("prettyName"), Right("People"))
    assertEquals(types(sheet.downField("fields").focus.get)("name"), "String")

    // the XLSX sheet (stored in its own temp collection) into data.sheet, quotes kept as they are
    val sheetTemp = importdata.Util.fixXLSXCollectionName(0, xl.hcursor.get[String]("collection").toOption.get)
    val xs = settings(xl, sheet.downField("fields").focus.get, sheetTemp, "sheet", "people.xlsx People")
    val xImported = postJson("/import/import", Json.obj("settings" -> Json.arr(xs)))
    // The count is read from the first element of the reply array: 2 for the two data rows.
    assertEquals(IETestSupport.json(xImported).hcursor.downArray.get[Long]("count"), Right(2L), xImported.body)
    assertEquals(documents("data", "sheet").map(_.get[BsonString]("name").map(_.getValue)), List(Some("it's \"x\""), Some("bob")))

    // the CSV into data.people with its detected types
    val fields = csv.hcursor.downField("fields").focus.get
    val is = settings(csv, fields, csv.hcursor.get[String]("collection").toOption.get, "people", "people.csv")
    val imported = postJson("/import/import", Json.obj("settings" -> Json.arr(is)))
    assertEquals(IETestSupport.json(imported).hcursor.downArray.get[Long]("count"), Right(2L), imported.body)
    val docs = documents("data", "people")
    assertEquals(docs.map(d => (d.get[BsonString]("name").map(_.getValue), d.get[BsonInt32]("age").map(_.getValue),
      d.get[BsonDouble]("score").map(_.getValue))), List((Some("ann"), Some(31), Some(1.5)), (Some("bob"), Some(42), Some(2.25))))
    // Every imported record is expected to carry a _metadata field.
    assert(docs.forall(_.contains("_metadata")))

    // Revert takes the same settings as the import and must leave data.people empty.
    assertEquals(postJson("/import/revert", Json.obj("settings" -> Json.arr(is))).statusCode, 200)
    assertEquals(documents("data", "people"), Nil)
  }

  // 3000000000 is above Int32's maximum of 2147483647. Declaring n as Int32 must still store Int64
  // 3000000000.
  test("an Int64 value too large for a field declared Int32 is kept as it is") {
    val big    = analyse("big.json", """[{"n":3000000000}]""".getBytes("UTF-8"))
    // The add replaces autoDetectedType only on field n; other fields pass through.
    val fields = Json.fromValues(big.hcursor.downField("fields").focus.get.asArray.get.map(f =>
      if (f.hcursor.get[String]("name") == Right("n")) f.mapObject(_.add("autoDetectedType", Json.fromString("Int32"))) else f))
    val is = settings(big, fields, big.hcursor.get[String]("collection").toOption.get, "big", "big.json")
    val imported = postJson("/import/import", Json.obj("settings" -> Json.arr(is)))
    assertEquals(IETestSupport.json(imported).hcursor.downArray.get[Long]("count"), Right(1L), imported.body)
    assertEquals(documents("data", "big").map(_.get("n")), List(Some(BsonInt64(3000000000L))))
  }

  test("a file of an unknown type is refused") {
    // An XML file is analysed with importType "unknown", and the reply has neither fields nor msg.
    val result = analyse("page.xml", "<?xml version=\"1.0\"?><a/>".getBytes("UTF-8"))
    assertEquals(result.hcursor.downField("fileInfo").get[String]("importType"), Right("unknown"))
    assert(result.hcursor.downField("fields").failed && result.hcursor.downField("msg").failed, result.noSpaces)
  }
}
