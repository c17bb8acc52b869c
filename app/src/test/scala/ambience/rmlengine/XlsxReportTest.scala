/*
 * Renders an XLSX report whose JDBC data source takes a parameter, over an in-memory H2 database.
 * The database is declared to the program as connection pool "h2" through system properties. The
 * data source and the report are written into the repository during the test, and the report text
 * is made from ReportTestSupport.peopleReport by string replacement. The test then opens the first
 * sheet with POI and checks the NAME column against the rows the parameter selects.
 */
package ambience.rmlengine

import java.io.ByteArrayInputStream
import java.sql.DriverManager

import scala.concurrent.duration._

import ambience.api.RMLEngine
import ambience.api.ReportEngine._
import ambience.etl.EtlTestSupport.user
import ambience.etl.jdbc.ConnectionPool
import com.alvator.arch.{Elixir, MimeTypes}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** XLSX of a report whose data source takes a parameter: a JDBC query over the H2 pool "h2". */
class XlsxReportTest extends munit.FunSuite {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. Without
   * it, the table created over a short-lived connection below would be gone before the pool reads
   * it.
   */
  val H2Url = "jdbc:h2:mem:xlsx-test;DB_CLOSE_DELAY=-1"

  /**
   * The jdbcUrl, username and password of pool h2 are set under the pool's property prefix, and
   * only after that is ReportTestSupport.ready evaluated.
   */
  override def beforeAll(): Unit = {
    Map("jdbcUrl" -> H2Url, "username" -> "sa", "password" -> "")
      .foreach { case (k, v) => System.setProperty(s"elixir.data.jdbc.connection-pool.definition.h2.$k", v) }
    ReportTestSupport.ready
  }

  test("XLSX of a report over a JDBC data source with a parameter gives the query's rows for the report's parameter") {
    // A direct DriverManager connection creates and fills the table. It is closed in finally even
    // if the SQL fails.
    val c = DriverManager.getConnection(H2Url, "sa", "")
    try c.createStatement().execute("CREATE TABLE PEOPLE (ID BIGINT, NAME VARCHAR(40)); INSERT INTO PEOPLE VALUES (1, 'Al'), (2, 'Bo'), (3, 'Cy')")
    finally c.close()
    ReportTestSupport.write("min-people.ds",
      """<ds:datasource xmlns:ds="http://www.alvator.com/DataSource" name="people" type="JDBC">
        |  <ds:schema case-sensitive="Yes"><ds:column name="ID" type="Long"/><ds:column name="NAME" type="String"/></ds:schema>
        |  <ds:jdbc connection-type="POOL" connection-pool="h2"><ds:sql>{"sql":["select ID, NAME from PEOPLE where ID >= ? order by ID"],"args":[{"value":"${min}","type":"Long"}]}</ds:sql></ds:jdbc>
        |</ds:datasource>""".stripMargin)
    // Two replacements: the title parameter becomes min with a default of 1, and the data source
    // reference gains a nested param that passes the report's ${min} on to the data source, where
    // it fills the query's single ? argument as a Long.
    ReportTestSupport.write("min-people.rml", ReportTestSupport.peopleReport.replace("""<param key="title">People</param>""", """<param key="min">1</param>""")
      .replace("""datasource-name="/people.ds"/>""", """datasource-name="/min-people.ds"><param key="min">${min}</param></datasource>"""))
    // The pool can appear after startup, so this loop polls every 200 ms for up to 30 seconds.
    // Once the deadline passes, the render is tried whether or not the pool exists.
    val deadline = System.currentTimeMillis + 30000
    while (ConnectionPool.getPool("h2").isEmpty && System.currentTimeMillis < deadline) Thread.sleep(200)
    val report = Elixir.get[RMLEngine].renderReport(user, Request(TemplatePath("/min-people.rml"), MimeTypes.XLSX,
      Json.obj("min" -> Json.fromString("2")), Json.obj())).runSyncUnsafe(60.seconds).fold(e => fail(e.value), identity)
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(report.bytes.bytes)).getSheetAt(0)
    // Row 0 is the header, so column 1 reads "NAME". The request passed min as "2", so the query
    // keeps only rows with ID >= 2: Bo and Cy, in ID order.
    assertEquals((0 to sheet.getLastRowNum).map(sheet.getRow(_).getCell(1).getStringCellValue).toList, List("NAME", "Bo", "Cy"))
  }
}
