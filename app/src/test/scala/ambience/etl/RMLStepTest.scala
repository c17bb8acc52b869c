/*
 * Checks the rml.Ambience5 step in three ways: a direct run, a designer run over the HTTP
 * endpoint, and XLSX output. `beforeAll` defines a JDBC pool "h2" and a MongoDB pool "rml", then
 * waits on `ReportTestSupport.ready`. The `rml` helper builds the step-type and config pair used
 * by `run`, and its config part is reused for stored chains. `pdfText` turns the rendered PDFs
 * back into text, so the assertions can look for titles and names.
 */
package ambience.etl

import java.io.ByteArrayInputStream
import java.net.http.{HttpRequest, HttpResponse}
import java.sql.DriverManager

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.rmlengine.ReportTestSupport
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import EtlTestSupport.{bsonDocuments, chain, chainSet, request, step, store}
import IOTestSupport._

/** The rml step renders a report for each record, the record's fields as the report's parameters. */
class RMLStepTest extends munit.FunSuite {

  /**
   * Report rendering and the two designer runs go through the whole program, so the limit is 180
   * seconds.
   */
  override val munitTimeout = Duration(180, "s")

  /**
   * `DB_CLOSE_DELAY=-1` keeps the in-memory database, and the table created in a test, alive after
   * the creating connection closes.
   */
  val H2Url = "jdbc:h2:mem:rml-test;DB_CLOSE_DELAY=-1"

  override def beforeAll(): Unit = {
    // a JDBC pool "h2" and a MongoDB pool "rml" (the program's own database server), as a settings file names them
    start(Map(
      "elixir.data.jdbc.connection-pool.definition.h2.jdbcUrl"  -> H2Url,
      "elixir.data.jdbc.connection-pool.definition.h2.username" -> "sa",
      "elixir.data.jdbc.connection-pool.definition.h2.password" -> "",
      "elixir.data.mongodb.rml.connectionString"                -> s"mongodb://127.0.0.1:${TestPlatform.mongoPort}",
      "elixir.data.mongodb.rml.database.rml"                    -> "rml"))
    // Referenced only so that it is evaluated before any test runs.
    ReportTestSupport.ready
  }

  /**
   * Extracts the text of pages 1 to N and joins it with line breaks, so the checks can use
   * `contains` across pages.
   */
  private def pdfText(bytes: Array[Byte]): String = {
    val reader = new com.lowagie.text.pdf.PdfReader(bytes)
    (1 to reader.getNumberOfPages).map(new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
  }

  /**
   * Returns a pair for `run`. An empty `renderDetails` array is passed as the render details.
   */
  private def rml(reportPath: String, mimeType: String = "application/pdf") =
    "rml.Ambience5" -> obj("reportPath" -> str(reportPath), "mimeType" -> str(mimeType), "renderDetails" -> Json.arr())

  test("each record gets the rendered report's bytes; a failed render carries the error") {
    // Each record gets its own report, with its `title` as a report parameter, so the two PDFs
    // differ in their title line.
    val out = run(rml("/people.rml"))(Document("title" -> "Staff"), Document("title" -> "Crew"))
    val texts = out.map(d => pdfText(d.get[BsonBinary]("bytes").get.getData))
    assertEquals(out.map(_.get[BsonString]("mimeType").map(_.getValue)), List(Some("application/pdf"), Some("application/pdf")))
    assert(texts(0).contains("Title: Staff") && texts(1).contains("Title: Crew"), texts.toString)
    ReportTestSupport.Names.foreach(n => assert(texts(0).contains(n), texts(0)))

    // A report that is not found does not fail the run: the record comes back with an `error`
    // field naming the path.
    val failed = run(rml("/missing.rml"))(Document("title" -> "Staff"))
    assertEquals(failed.map(_.get[BsonString]("error").map(_.getValue)), List(Some("Report not found: /missing.rml")))
  }

  test("a designer run renders reports over JDBC and MongoDB data sources; the PDFs are served from the web store") {
    val c = DriverManager.getConnection(H2Url, "sa", "")
    // H2 runs both statements in one `execute`, creating the table and inserting two rows.
    try c.createStatement().execute("CREATE TABLE PEOPLE (ID BIGINT, NAME VARCHAR(40)); INSERT INTO PEOPLE VALUES (1, 'Jo Jdbc'), (2, 'Di Jdbc')")
    finally c.close()
    // The rows go into the "rml" database that the "rml" pool names, in the `people` collection
    // the MongoDB data source reads.
    new RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("rml").getCollection("people"))
      .insertManyT(List(Document("ID" -> 1L, "NAME" -> "Mo Mongo"), Document("ID" -> 2L, "NAME" -> "Bo Mongo"))).runSyncUnsafe(10.seconds)
    // Both data sources share the name and the ID/NAME schema and differ only in their body, so
    // the same report layout works over either one.
    def ds(tpe: String, body: String) =
      s"""<ds:datasource xmlns:ds="http://www.alvator.com/DataSource" name="people" type="$tpe">
         |  <ds:schema case-sensitive="Yes"><ds:column name="ID" type="Long"/><ds:column name="NAME" type="String"/></ds:schema>
         |  $body
         |</ds:datasource>""".stripMargin
    ReportTestSupport.write("jdbc-people.ds", ds("JDBC",
      """<ds:jdbc connection-type="POOL" connection-pool="h2"><ds:sql>{"sql":["select ID, NAME from PEOPLE order by ID"],"args":[]}</ds:sql></ds:jdbc>"""))
    ReportTestSupport.write("mongo-people.ds", ds("MongoDB", """<ds:mongodb pool="rml" collection="people" sort="{ID: 1}"/>"""))
    // Makes a copy of the people report for each source, with its data source path switched to
    // that source's file.
    List("jdbc", "mongo").foreach(k => ReportTestSupport.write(s"$k-people.rml", ReportTestSupport.peopleReport.replace("/people.ds", s"/$k-people.ds")))
    // Both pools may appear only some time after start. This polls every 200 ms for up to 30
    // seconds, then carries on either way.
    val deadline = System.currentTimeMillis + 30000
    // the pools are built once the program is ready
    while ((jdbc.ConnectionPool.getPool("h2").isEmpty || mongodb.ConnectionPool.getPool("rml").isEmpty) && System.currentTimeMillis < deadline)
      Thread.sleep(200)
    // Stores chain set "cs-rml" with two one-step chains, one per data source, for the designer
    // run to call by name.
    store(chainSet("cs-rml", "RML", chain("jdbc", step("rml.Ambience5", rml("/jdbc-people.rml")._2)), chain("mongo", step("rml.Ambience5", rml("/mongo-people.rml")._2))))

    // Posts to the designer run with one initial record, titled "Staff", and picks from the BSON
    // reply the document whose `elxOutputMode` is "Record". Its `bytes` hold JSON with an
    // `elxWebStore` URL instead of the PDF. The PDF is fetched from that URL, must answer 200, and
    // is returned as text.
    def designerRun(chainName: String): String = {
      val body = Json.obj("chainSetId" -> str("cs-rml"), "chainName" -> str(chainName), "init" -> Json.arr(obj("title" -> str("Staff"))),
        "stepCount" -> Json.Null, "mode" -> str("etl-designer")).noSpaces
      val run = TestPlatform.client.send(request("/etl-designer/etl-run").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofByteArray())
      val record = bsonDocuments(run.body).find(_.get[BsonString]("elxOutputMode").map(_.getValue).contains("Record")).get
      // the bytes are replaced by a link to the web store
      val link = parse(new String(record.get[BsonBinary]("bytes").getOrElse(fail(record.toJson)).getData, "UTF-8")).toOption.get
        .hcursor.downField("elxWebStore").get[String]("url").toOption.get
      val pdf = TestPlatform.client.send(HttpRequest.newBuilder(java.net.URI.create(link)).build(), HttpResponse.BodyHandlers.ofByteArray())
      assertEquals(pdf.statusCode, 200, link)
      pdfText(pdf.body)
    }
    // Runs both chains so the same report layout is checked over JDBC rows and over MongoDB
    // documents.
    val (fromJDBC, fromMongoDB) = (designerRun("jdbc"), designerRun("mongo"))
    assert(fromJDBC.contains("Title: Staff") && fromJDBC.contains("Jo Jdbc") && fromJDBC.contains("Di Jdbc"), fromJDBC)
    assert(fromMongoDB.contains("Mo Mongo") && fromMongoDB.contains("Bo Mongo"), fromMongoDB)
  }

  test("the XLSX choice gives a workbook of the report's data: a header row, then the data source's records") {
    val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    val out = run(rml("/people.rml", xlsx))(Document("title" -> "Staff"))
    assertEquals(out.map(_.get[BsonString]("mimeType").map(_.getValue)), List(Some(xlsx)))
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(out.head.get[BsonBinary]("bytes").get.getData)).getSheetAt(0)
    // Row 0 holds the header, and rows 1 to 3 hold the three names in column 1.
    assertEquals((0 to 3).map(sheet.getRow(_).getCell(1).getStringCellValue).toList, "NAME" :: ReportTestSupport.Names)
    // Column 0 holds the ID, read as a number, so the third data row has 3.0.
    assertEquals(sheet.getRow(3).getCell(0).getNumericCellValue, 3.0)
  }
}
