/*
 * Drives the ad hoc report module over HTTP as one signed-in user, seeding datasets with
 * mongoDataset and posting ReportRequest JSON to the report, save, export and edit endpoints.
 * Rendered reports are checked as HTML with jsoup, XLSX exports with Apache POI and PDF exports
 * with PDFBox. reportRequest is the shared request builder that each test copies and varies.
 * salesDataset is lazy, so the four-record "sales" dataset is saved by the first test that touches
 * it and reused after that. storedReport and insertReport read and write the AdHocReport
 * collection directly, to set up documents and to check what the endpoints persisted.
 */
package ambience.adhocreport

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.SignedInPlatform
import ambience.adhocreport.Model._
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** Ad hoc reports in the running program, used over HTTP by a signed-in user. */
class AdHocReportTest extends munit.FunSuite {
  /**
   * This is both the signed-in user's id and the owner that insertReport writes, so reports
   * inserted directly belong to the caller. The upload test compares a stored owner against it.
   */
  val UserId   = "adhoc-user-id"
  val platform = new SignedInPlatform(Nil, List("mod-adhoc-report", "mod-adhoc-reports", "mod-adhoc-reports-edit", "mod-datasets"),
    userName = "adhoc-user", userId = Some(UserId))
  import platform._

  /** A dataset "sales" over four records. */
  lazy val salesDataset: Unit = {
    // Worked totals for the later checks: north is Oslo 5 + Bergen 3 = 8, south is Rome 7 + Nice 1
    // = 8, and all four records sum to 16. Both regions total 8.
    val saved = mongoDataset("sales", "Sales", List(
      Document("region" -> "north", "city" -> "Oslo", "amount" -> BsonInt32(5)),
      Document("region" -> "south", "city" -> "Rome", "amount" -> BsonInt32(7)),
      Document("region" -> "north", "city" -> "Bergen", "amount" -> BsonInt32(3)),
      Document("region" -> "south", "city" -> "Nice", "amount" -> BsonInt32(1))))
    // A lazy val whose body throws is evaluated again on the next access, so a failed save fails
    // the test that forced it and is retried by the next test that reads salesDataset.
    assertEquals(saved.statusCode, 200, saved.body)
  }

  /** Amounts by region, with each region's sum in its footer. */
  def reportRequest(layout: LayoutType, uuid: String): ReportRequest = ReportRequest(
    reportTitle = "Sales", reportId = "r1", adhocFields = Nil, filters = Nil,
    groups = List(DimGroup(FieldName("region"))),
    fields = List(DimField(FieldName("city")), DimField(FieldName("amount"), function = FieldFunction("Sum"))),
    derivatives = Nil, layoutType = layout, display = SinglePageDisplay.id, preview = PreviewAll,
    tableProperties = TableProperties("Sales", Row(true, "All"), Row(true, "Total")),
    datasetName = "sales", timeZone = "UTC", calendar = "gregorian", uuid = uuid)

  test("a report groups the dataset's records and sums each group in its footer") {
    salesDataset
    // Each test passes its own uuid, and the collection name is derived from it, so reports from
    // different tests stay apart.
    val r = post("/adhoc-report/report/sales", reportRequest(Block, "t1").asJson.noSpaces)
    assertEquals(r.statusCode, 200, r.body)
    // Each table row becomes the list of its non-empty cell texts, across both td and th cells, so
    // header, data and footer rows all appear. A footer row keeps only its values.
    val rows = org.jsoup.Jsoup.parse(r.body).select("tr").asScala.toList.map(_.select("td, th").asScala.map(_.text.trim).filter(_.nonEmpty).toList)
    val text = rows.map(_.mkString("|")).mkString("\n")
    assert(rows.exists(_.contains("Oslo")) && rows.exists(_.contains("Nice")), text)
    // the north footer (5 + 3) comes after north's rows and before south's
    val north = rows.indexWhere(_.contains("Bergen"))
    // Both regions total 8, so the first row holding an "8" in any cell must be north's subtotal.
    // None of north's own values (5, 3) contain that digit.
    val footer = rows.indexWhere(_.exists(_.contains("8")))
    val south = rows.indexWhere(_.contains("Rome"))
    // Bergen comes before the first 8, and the 8 comes before Rome, so the subtotal sits after
    // north's records and before south's.
    assert(north >= 0 && north < footer && footer < south, text)
    assert(rows.exists(_.exists(_.contains("16"))), text) // the report footer
  }

  test("a report is added from a dataset, saved with its settings and loaded back") {
    salesDataset
    // copyFrom is sent empty. The stored report is then found by its name, not through the reply.
    val added = post("/adhoc-reports/add", Json.obj("name" -> "Sales report".asJson, "copyFrom" -> "".asJson,
      "dataset" -> "sales".asJson, "workgroups" -> Json.arr()).noSpaces)
    assertEquals(added.statusCode, 200, added.body)
    // Reads straight from the database and blocks for up to 10 seconds. If no document is found,
    // getOrElse calls fail and the test ends with "not added".
    val stored = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("AdHocReport"))
      .findO(Document("name" -> "Sales report")).firstOptionL.runSyncUnsafe(10.seconds).getOrElse(fail("not added"))
    // get returns None if _id is not stored as a BSON string, and the test then fails printing the
    // whole document.
    val id = stored.get[BsonString]("_id").map(_.getValue).getOrElse(fail(stored.toJson))
    assert(stored.toJson.contains("amount"), stored.toJson) // the fields come from the dataset's schema

    val request = reportRequest(Block, "t2")
    // The saved form has one adhoc field labelling amount as "Amount", settings holding the
    // request's fields and groups, a "50" Block layout and the table properties.
    val report = AdhocReport("Sales report", UserId, "sales", List(AdhocField(FieldName("amount"), FieldName("Amount"), "", true)),
      Settings(Data(Nil, request.fields, request.groups), Layout("50", Block, PreviewAll, "theme 1"),
        tableProperties = request.tableProperties), Nil)
    val body = Json.obj("name" -> report.name.asJson, "owner" -> report.owner.asJson, "dataset" -> report.dataset.asJson,
      "fields" -> report.fields.asJson, "settings" -> report.settings.asJson, "sortFields" -> Json.arr())
    val saved = post(s"/adhoc-report/save/$id", body.noSpaces)
    assertEquals(saved.statusCode, 200, saved.body)

    val loaded = get(s"/adhoc-report/data/$id")
    assertEquals(loaded.statusCode, 200, loaded.body)
    // "Amount" comes only from the saved field label, and "region" only from the saved group, so
    // both appearing shows the load returns what was saved.
    assert(loaded.body.contains("Amount") && loaded.body.contains("region"), loaded.body)
  }

  test("a report exports to XLSX") {
    salesDataset
    val report = reportRequest(Block, "t3")
    assertEquals(post("/adhoc-report/report/sales", report.asJson.noSpaces).statusCode, 200)
    // The export names the report's collection through cltnName, so the report is rendered first.
    // The request inside it is the same one with exportType switched to XLSX, and the style has no
    // row styles.
    val exportRequest = ExportRequest("r1", report.cltnName, "UTC", "gregorian", StyleInfo("block", Map.empty, Nil), report.copy(exportType = XLSXType))
    val r = postBytes("/adhoc-report/export/xlsx", exportRequest.asJson.noSpaces)
    assertEquals(r.statusCode, 200, new String(r.body))
    // Reads the response bytes as a workbook and flattens every cell of the first sheet to its
    // string form.
    val sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(r.body)).getSheetAt(0)
    val cells = sheet.rowIterator.asScala.flatMap(_.cellIterator.asScala.map(_.toString)).toList
    assert(cells.contains("Oslo") && cells.contains("Nice"), cells.toString)
  }

  test("a report of more cells than a workbook's 64,000 cell styles exports to XLSX") {
    // 16100 records × 4 fields = 64,400 cells, just over 64,000. An export that gave each cell a
    // style of its own would therefore pass the workbook's limit. The region value cycles over r0
    // to r6.
    val saved = mongoDataset("shops", "Shops", List.tabulate(16100)(i =>
      Document("city" -> s"c$i", "shop" -> s"s$i", "region" -> s"r${i % 7}", "amount" -> BsonInt32(i))))
    assertEquals(saved.statusCode, 200, saved.body)
    // With no groups the rows are the plain records, with no group headers or footers between
    // them.
    val report = reportRequest(Block, "t10").copy(datasetName = "shops", groups = Nil,
      fields = List("city", "shop", "region", "amount").map(f => DimField(FieldName(f))))
    assertEquals(post("/adhoc-report/report/shops", report.asJson.noSpaces).statusCode, 200)
    val exportRequest = ExportRequest("r1", report.cltnName, "UTC", "gregorian", StyleInfo("block", Map.empty, Nil), report.copy(exportType = XLSXType))
    val r = postBytes("/adhoc-report/export/xlsx", exportRequest.asJson.noSpaces)
    assertEquals(r.statusCode, 200, new String(r.body))
    val sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(r.body)).getSheetAt(0)
    // getLastRowNum is zero-based. A last index above 16100 means at least 16102 rows: the 16100
    // records plus at least two more, such as the header and footer rows.
    assert(sheet.getLastRowNum > 16100, sheet.getLastRowNum.toString)
  }

  test("a report exports to PDF") {
    salesDataset
    val report = reportRequest(Block, "t4")
    assertEquals(post("/adhoc-report/report/sales", report.asJson.noSpaces).statusCode, 200)
    val exportRequest = ExportRequest("r1", report.cltnName, "UTC", "gregorian", StyleInfo("block", Map.empty, Nil), report.copy(exportType = PDFType))
    val r = postBytes("/adhoc-report/export/pdf", exportRequest.asJson.noSpaces)
    assertEquals(r.statusCode, 200, new String(r.body))
    // Loads the PDF from the response bytes and extracts the text of all its pages.
    val text = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.Loader.loadPDF(r.body))
    assert(text.contains("Oslo") && text.contains("Nice"), text)
  }

  test("a PDF export measures right-aligned text the standard font can't encode with the embedded font") {
    // The single record's city contains ń, the character this test relies on.
    val saved = mongoDataset("cities", "Cities", List(Document("region" -> "north", "city" -> "Gdańsk", "amount" -> BsonInt32(2))))
    assertEquals(saved.statusCode, 200, saved.body)
    val report = reportRequest(Block, "t9").copy(datasetName = "cities")
    assertEquals(post("/adhoc-report/report/cities", report.asJson.noSpaces).statusCode, 200)
    // The style gives one right-align map for each of three cells in rows of this class. The width
    // of the city text must then be measured before it can be placed.
    val right = RowStyle("report-row report-row-stripe", Map.empty, List.fill(3)(Map("text-align" -> "right")))
    val exportRequest = ExportRequest("r1", report.cltnName, "UTC", "gregorian", StyleInfo("block", Map.empty, List(right)), report.copy(exportType = PDFType))
    val r = postBytes("/adhoc-report/export/pdf", exportRequest.asJson.noSpaces)
    assertEquals(r.statusCode, 200, new String(r.body))
    val text = new org.apache.pdfbox.text.PDFTextStripper().getText(org.apache.pdfbox.Loader.loadPDF(r.body))
    // The stripped text holds the name only if it was drawn with a font that can encode ń.
    assert(text.contains("Gdańsk"), text)
  }

  /**
   * Fetches one report by _id straight from AdHocReport, blocking up to 10 seconds, and fails the
   * test with the id if there is none.
   */
  def storedReport(id: String): Document = {
    val reports = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("AdHocReport"))
    reports.findO(Document("_id" -> id)).firstOptionL.runSyncUnsafe(10.seconds).getOrElse(fail(s"no report $id"))
  }

  /**
   * Inserts a minimal enabled report owned by UserId over "sales", with empty derivatives,
   * predefines, groups and fields. This gives the derivative and predefine endpoints a document to
   * update. It blocks until the insert completes.
   */
  def insertReport(id: String): Unit =
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("AdHocReport")).insertOneT(Document(
      "_id" -> id, "name" -> id, "owner" -> UserId, "enabled" -> BsonBoolean(true), "dataset" -> "sales",
      "settings" -> Document("derivatives" -> BsonArray(), "predefines" -> BsonArray(),
        "data" -> Document("groups" -> BsonArray(), "fields" -> BsonArray())))).runSyncUnsafe(10.seconds)

  test("a derivative is added to a report and computed in the report's rows") {
    salesDataset
    insertReport("rep-d")
    // The derivative "double" is the formula amount × 2, typed Int32 and right-aligned. The stored
    // document is then checked for that formula text.
    val derivative = Derivative("double", "[amount]*2", com.alvator.coredata.Data.Int32Type, "", "right")
    assertEquals(post("/adhoc-report/add-derivative/rep-d", derivative.asJson.noSpaces).statusCode, 200)
    assert(storedReport("rep-d").toJson.contains("[amount]*2"))

    val request = reportRequest(Block, "t5").copy(groups = Nil,
      fields = List(DimField(FieldName("city")), DimField(FieldName("double"))), derivatives = List(derivative))
    val r = post("/adhoc-report/report/sales", request.asJson.noSpaces)
    assertEquals(r.statusCode, 200, r.body)
    val rows = org.jsoup.Jsoup.parse(r.body).select("tr").asScala.toList.map(_.select("td").asScala.map(_.text.trim).toList)
    // Only td cells are read here. Rome's amount 7 doubled is 14, which must appear in Rome's row.
    assert(rows.exists(row => row.contains("Rome") && row.contains("14")), rows.mkString("\n"))

    // (delete-derivative reads the report with a "$settings..." projection, which the MongoDB stand-in ignores)
  }

  test("a predefined layout is added to a report, renamed by update and deleted") {
    salesDataset
    insertReport("rep-p")
    val request = reportRequest(Block, "t6")
    // The predefine "Regions" carries the request's fields, groups and table properties under a 50
    // Block layout.
    val predefine = Predefine("Regions", Layout("50", Block, PreviewAll, "theme 1"), Data(Nil, request.fields, request.groups),
      request.tableProperties, Nil)
    assertEquals(post("/adhoc-report/add-pre-define/rep-p", predefine.asJson.noSpaces).statusCode, 200)
    assert(storedReport("rep-p").toJson.contains("Regions"))

    // The update names the predefine to replace by its current name and gives the replacement,
    // renamed to "By region".
    val update = Json.obj("predefineName" -> "Regions".asJson, "updatedPredefine" -> predefine.copy(name = "By region").asJson)
    assertEquals(post("/adhoc-report/update-pre-define/rep-p", update.noSpaces).statusCode, 200)
    assert(storedReport("rep-p").toJson.contains("By region"))

    val deleted = post("/adhoc-report/delete-pre-define/rep-p", "By region".asJson.noSpaces)
    // The delete body is the name as a JSON string, and the reply must be exactly the text "0".
    assertEquals((deleted.statusCode, deleted.body), (200, "0"))
    assert(!storedReport("rep-p").toJson.contains("By region"))
  }

  test("the align-left, drill-down and summary layouts render the groups' rows and totals") {
    salesDataset
    // zipWithIndex gives uuids l0, l1 and l2, so each layout renders into a collection of its own.
    for ((layout, i) <- List(AlignLeft, DrillDown, Summary).zipWithIndex) {
      val request = reportRequest(layout, s"l$i").copy(groups = List(DimGroup(FieldName("region"), properties = GroupProperties(true, true))))
      val r = post("/adhoc-report/report/sales", request.asJson.noSpaces)
      assertEquals(r.statusCode, 200, s"$layout: ${r.body}")
      val text = org.jsoup.Jsoup.parse(r.body).text
      assert(text.contains("north") && text.contains("south") && text.contains("16"), s"$layout: $text")
      // Within the flattened page text, north's group must appear before south's.
      assert(text.indexOf("north") < text.indexOf("south"), s"$layout: $text")
      if (layout == AlignLeft) // the group's header row, then its rows, then its footer
        // Jsoup's text joins cells with spaces: north's header, the column titles, Oslo 5, Bergen
        // 3, the subtotal 8, then south's header.
        assert(text.contains("region : north city amount Oslo 5 Bergen 3 8 region : south"), text)
    }
  }

  test("a report file is uploaded in the management module and read back with the dataset schema") {
    salesDataset
    val file = Json.obj("_id" -> "rep-u".asJson, "name" -> "Uploaded".asJson, "dataset" -> "sales".asJson,
      "enabled" -> Json.True, "fields" -> Json.arr(), "settings" -> Json.obj(), "sortFields" -> Json.arr())
    // Sent as a multipart form with one file part. The JSON carries no owner, and the next line
    // checks that the stored report's owner is the uploading user.
    val uploaded = postForm("/adhoc-reports/upload", Map("name" -> "Uploaded"), "Uploaded.adhoc-report.json" -> file.noSpaces.getBytes("UTF-8"))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    assertEquals(storedReport("rep-u").get[BsonString]("owner").map(_.getValue), Some(UserId))

    val report = get("/adhoc-reports/report/rep-u")
    assertEquals(report.statusCode, 200, report.body)
    assert(report.body.contains("Uploaded"), report.body)

    val schema = get("/adhoc-report/schema/sales")
    assertEquals(schema.statusCode, 200, schema.body)
    assert(schema.body.contains("city") && schema.body.contains("amount"), schema.body)
    // A dataset that does not exist gives 404 for its schema.
    assertEquals(get("/adhoc-report/schema/no-such-dataset").statusCode, 404)
  }
}
