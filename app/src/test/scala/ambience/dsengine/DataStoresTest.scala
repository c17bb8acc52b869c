/*
 * Feeds one two-record Text data source, read from a temporary CSV file, into the CSV, JSON and
 * XLSX stores and checks what each writes. Each push wraps the store in a RecordCounter, so the
 * number of records passed through comes back. The XLSX cases open password-encrypted workbooks.
 */
package ambience.dsengine

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, StringWriter}
import java.nio.file.Files

import ambience.dsengine.datastore.{CSVDataStore, JSONDataStore, XlsxDataStore}
import ambience.job.RecordCounter
import com.alvator.data2.{DataListener, DataEngineEnv, DefaultPushContext}
import io.circe.parser.parse
import org.apache.poi.poifs.crypt.{Decryptor, EncryptionInfo}
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** The people of a Text data source pushed into the CSV, JSON and XLSX data stores. */
class DataStoresTest extends munit.FunSuite {

  /**
   * Lazy, so the temp file and data source are made once. The header line is skipped, and the
   * quote qualifier keeps the comma in "Baker, Bob" inside one value.
   */
  private lazy val people = {
    val csv = File.createTempFile("people", ".csv")
    Files.writeString(csv.toPath, "ID,NAME\n1,Ann Archer\n2,\"Baker, Bob\"\n")
    DataEngineEnv.load(DataEngineEnv.definition("people", "Text", Seq("ID" -> "Long", "NAME" -> "String"),
      s"""<ds:text url="${csv.toURI}" encoding="UTF-8" skip-first-row="Yes"><ds:delimited delimiter="," qualifier="&quot;"/></ds:text>"""))
  }

  private def push(store: DataListener): Long = {
    val counter = new RecordCounter(store)
    people.pushTo(new DefaultPushContext, counter)
    counter.getCount
  }

  test("CSV: a header row, then one line a record; a value holding the separator is quoted") {
    val w = new StringWriter
    assertEquals(push(new CSVDataStore(w)), 2L)
    // Lines end in CRLF, and only the value holding a comma is quoted.
    assertEquals(w.toString, "ID,NAME\r\n1,Ann Archer\r\n2,\"Baker, Bob\"\r\n")
  }

  test("JSON: the schema and the records") {
    val w = new StringWriter
    push(new JSONDataStore(w))
    val json = parse(w.toString).fold(e => fail(s"$e: $w"), identity)
    assertEquals(json.hcursor.downField("data").values.map(_.size), Some(2))
    assert(w.toString.contains("Baker, Bob"), w.toString)
  }

  test("XLSX: a password-protected sheet with the header and the records") {
    val out = new ByteArrayOutputStream
    val store = new XlsxDataStore(out)
    store.setContext(new DefaultPushContext)
    store.setSheetName("People")
    store.setFirstRowHeader(true)
    // The spaces around the password are dropped, as opening the workbook with plain secret shows.
    store.setPassword(" secret ")
    push(store)
    val sheet = openProtected(new ByteArrayInputStream(out.toByteArray), "secret").getSheet("People")
    assertEquals(sheet.getRow(0).getCell(1).getStringCellValue, "NAME")
    assertEquals(sheet.getRow(2).getCell(1).getStringCellValue, "Baker, Bob")
    // ID is typed Long, so it lands as a numeric cell.
    assertEquals(sheet.getRow(1).getCell(0).getNumericCellValue, 1.0)
  }

  test("TestXLSX writes a workbook and a copy protected by the demo password") {
    val tmp = new File(System.getProperty("java.io.tmpdir"))
    def protectedFiles = tmp.listFiles.filter(f => f.getName.startsWith("pass-") && f.getName.endsWith(".xlsx")).toSet
    // These are the pass-*.xlsx files in the temp directory before the run, and the run must add
    // exactly one.
    val before = protectedFiles
    ambience.usecase.TestXLSX.main(Array.empty)
    val written = (protectedFiles -- before).toList
    assertEquals(written.size, 1)
    val wb = openProtected(new java.io.FileInputStream(written.head), "demo")
    assertEquals(wb.getSheet("Demo").getRow(1).getCell(1).getStringCellValue, "Hello World")
  }

  /**
   * Reads the encryption info from the OLE2 container and verifies the password before the
   * decrypted stream is read as a workbook.
   */
  private def openProtected(in: java.io.InputStream, password: String): XSSFWorkbook = {
    val fs = new POIFSFileSystem(in)
    val decryptor = Decryptor.getInstance(new EncryptionInfo(fs))
    assert(decryptor.verifyPassword(password))
    new XSSFWorkbook(decryptor.getDataStream(fs))
  }
}
