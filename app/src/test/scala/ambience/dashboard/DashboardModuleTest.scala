/*
 * Tests the dashboard engine over HTTP as a user with a fixed id, so dashboards seeded straight
 * into the Dashboards collection can name that user as owner. The pivot tests share one request,
 * summing `amount` by region and year, and the lazily saved "sales" dataset: north 5 and 3, south
 * 7. Whichever test needs the dataset first saves it, and the rest reuse it. The expected totals
 * come from those three records: north 8, south 7, 2024 12, 2025 3, all 15.
 */
package ambience.dashboard

import java.io.ByteArrayInputStream
import java.net.http.HttpRequest

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The dashboard engine in the running program, used over HTTP by a signed-in user. */
class DashboardModuleTest extends munit.FunSuite {
  /**
   * The same id is given to the platform's user and used as the owner of the seeded dashboards.
   */
  val UserId   = "dash-user-id"
  val platform = new SignedInPlatform(Nil, List("mod-dashboard", "mod-dashboard-edit", "mod-datasets"), userName = "dash-user", userId = Some(UserId))
  import platform._

  /** A dataset "sales" over three records: north 5, south 7, north 3. */
  lazy val salesDataset: Unit = {
    // The three records come from the documentation above: north 5 in 2024, south 7 in 2024 and
    // north 3 in 2025.
    val saved = mongoDataset("sales", "Sales", List(
      Document("region" -> "north", "year" -> "2024", "amount" -> BsonInt32(5)),
      Document("region" -> "south", "year" -> "2024", "amount" -> BsonInt32(7)),
      Document("region" -> "north", "year" -> "2025", "amount" -> BsonInt32(3))))
    assertEquals(saved.statusCode, 200, saved.body)
  }

  /** Sum of amount by region (rows) and year (columns). */
  val pivotRequest: String = Json.obj(
    "view" -> Json.obj(
      "datasetName" -> Json.fromString("sales"), "title" -> Json.fromString("Sales"),
      "rows" -> Json.arr(Json.obj("column" -> Json.fromString("region"), "label" -> Json.fromString("Region"))),
      "columns" -> Json.arr(Json.obj("column" -> Json.fromString("year"), "label" -> Json.fromString("Year"))),
      "measures" -> Json.arr(Json.obj("column" -> Json.fromString("amount"), "label" -> Json.fromString("Amount"),
        "op" -> Json.fromString("sum"), "alignment" -> Json.fromString("right")))),
    "filters" -> Json.arr(), "binningControls" -> Json.arr(),
    "baseI18N" -> Json.fromString(""), "customI18N" -> Json.fromString("")).noSpaces

  test("the owner saves a dashboard and loads it back; another owner's dashboard is not found") {
    // `cookie` is read first so the platform and the signed-in user exist before the collection is
    // reached directly.
    cookie
    val dashboards = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Dashboards"))
    // d1 is owned by the test user and d2 by another owner, which gives the found and not-found
    // cases.
    dashboards.insertManyT(List(
      Document("_id" -> "d1", "name" -> "Sales", "owner" -> UserId, "enabled" -> BsonBoolean(true)),
      Document("_id" -> "d2", "name" -> "Other", "owner" -> "someone-else", "enabled" -> BsonBoolean(true))
    )).runSyncUnsafe(10.seconds)
    val body = Json.obj("name" -> Json.fromString("Sales"), "pages" -> Json.arr(Json.obj("title" -> Json.fromString("Page 1"))),
      "filters" -> Json.arr(), "controls" -> Json.arr(), "properties" -> Json.obj(), "version" -> Json.fromInt(2)).noSpaces

    assertEquals(post("/dashboard/d1/file", body).statusCode, 200)
    val loaded = get("/dashboard/d1/file")
    assertEquals(loaded.statusCode, 200, loaded.body)
    assert(loaded.body.contains("Page 1"), loaded.body)

    // Saving another owner's dashboard answers 404, not 403.
    assertEquals(post("/dashboard/d2/file", body).statusCode, 404)
  }

  test("a dashboard is copied under a new name owned by the user; the datasets offered list the user's datasets") {
    salesDataset
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Dashboards")).insertOneT(
      Document("_id" -> "d3", "name" -> "Shared", "owner" -> "someone-else", "enabled" -> BsonBoolean(true))).runSyncUnsafe(10.seconds)
    // The copy request is form-encoded, naming the source dashboard id d3.
    val copied = send(request("/dashboard/make-copy").header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("id=d3")))
    // Any 3xx redirect is accepted.
    assertEquals(copied.statusCode / 100, 3, copied.body)
    // The copy is named after the original with the user name in parentheses, and its owner is set
    // to the user.
    val copy = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Dashboards"))
      .findO(Document("name" -> "Shared (dash-user)")).firstOptionL.runSyncUnsafe(10.seconds).getOrElse(fail("no copy"))
    assertEquals(copy.get[BsonString]("owner").map(_.getValue), Some(UserId))
    // The redirect points at the copy's own page, <new id>/index.html.
    assert(copied.headers.firstValue("Location").orElse("").contains(copy.get[BsonString]("_id").get.getValue + "/index.html"))

    val datasets = get("/dashboard/datasets")
    assertEquals(datasets.statusCode, 200, datasets.body)
    assert(json(datasets).asArray.exists(_.exists(_.hcursor.get[String]("name").contains("sales"))), datasets.body)
  }

  test("a pivot view renders sums by region and year with row and column totals") {
    salesDataset
    val r = post("/dashboard/view/pivot", pivotRequest)
    assertEquals(r.statusCode, 200, r.body)
    import scala.jdk.CollectionConverters._
    // Each table row becomes the list of its header and cell texts.
    val rows = org.jsoup.Jsoup.parse(r.body).select("tr").asScala.toList.map(_.select("th, td").asScala.toList.map(_.text))
    // totals come first (column "All", then 2024, 2025); an empty cell shows the null string
    assertEquals(rows.head, List("Region", "All", "2024", "2025"))
    // north: All 5 + 3 = 8, 2024 is 5, 2025 is 3; south has no 2025 record, so that cell shows
    // "-"; the All row is 15, 12, 3.
    assertEquals(rows.find(_.headOption.contains("north")).map(_.tail), Some(List("8", "5", "3")), rows.mkString("\n"))
    assertEquals(rows.find(_.headOption.contains("south")).map(_.tail), Some(List("7", "7", "-")), rows.mkString("\n"))
    assertEquals(rows.find(_.headOption.contains("All")).map(_.tail), Some(List("15", "12", "3")), rows.mkString("\n"))
  }

  test("a measure calculated as %Column shows each value as a share of its column's total") {
    salesDataset
    // Changes only the first measure: a cursor adds `calculation` and `format`, and `top` returns
    // the whole request.
    val request = parse(pivotRequest).toOption.get.hcursor.downField("view").downField("measures").downArray
      .withFocus(_.deepMerge(Json.obj("calculation" -> Json.fromString("%Column"), "format" -> Json.fromString("0.00")))).top.get
    // North's shares are 8/15 ≈ 0.53, 5/12 ≈ 0.42 and 3/3 = 1.00, rounded to two places.
    val r = post("/dashboard/view/pivot", request.noSpaces)
    assertEquals(r.statusCode, 200, r.body)
    import scala.jdk.CollectionConverters._
    val rows = org.jsoup.Jsoup.parse(r.body).select("tr").asScala.toList.map(_.select("th, td").asScala.toList.map(_.text))
    // north: 8 of 15, 5 of 12, 3 of 3
    assertEquals(rows.find(_.headOption.contains("north")).map(_.tail), Some(List("0.53", "0.42", "1.00")), rows.mkString("\n"))
  }

  test("a pivot view exports to XLSX with the values as numbers") {
    salesDataset
    val r = postBytes("/dashboard/view/pivot-export-xlsx", pivotRequest)
    assertEquals(r.statusCode, 200)
    assert(r.headers.firstValue("Content-Disposition").orElse("").contains("Sales.xlsx"))
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(r.body)).getSheetAt(0)
    // Walks every row and cell, skipping missing ones through `Option`, and keeps only the numeric
    // cells.
    val values = (0 to sheet.getLastRowNum).flatMap(i => Option(sheet.getRow(i))).flatMap(row =>
      (0 until row.getLastCellNum).flatMap(j => Option(row.getCell(j))).collect {
        case c if c.getCellType == org.apache.poi.ss.usermodel.CellType.NUMERIC => c.getNumericCellValue
      })
    // The eight numeric cells are the All row 15, 12, 3 and the region rows north 8, 5, 3 and
    // south 7, 7, which total 60; south's empty 2025 cell adds nothing.
    assertEquals(values.sum, 15.0 + 12 + 3 + 8 + 5 + 3 + 7 + 7)
  }

  test("a pivot view exports to PDF") {
    salesDataset
    val r = postBytes("/dashboard/view/pivot-export-pdf", pivotRequest)
    assertEquals(r.statusCode, 200)
    assert(r.headers.firstValue("Content-Disposition").orElse("").contains("Sales.pdf"))
    // PDF files begin with "%PDF-"; ISO-8859-1 maps each byte to one character, so the first five
    // bytes compare directly.
    assertEquals(new String(r.body.take(5), "ISO-8859-1"), "%PDF-")
  }
}
