package ambience.etl

import java.io.ByteArrayInputStream

import ambience.rmlengine.ReportTestSupport
import io.circe.Json
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import IOTestSupport._

/** The rml step renders a report for each record, the record's fields as the report's parameters. */
class RMLStepTest extends munit.FunSuite {

  override def beforeAll(): Unit = ReportTestSupport.ready

  private def pdfText(bytes: Array[Byte]): String = {
    val reader = new com.lowagie.text.pdf.PdfReader(bytes)
    (1 to reader.getNumberOfPages).map(new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
  }

  private def rml(reportPath: String, mimeType: String = "application/pdf") =
    "rml.Ambience5" -> obj("reportPath" -> str(reportPath), "mimeType" -> str(mimeType), "renderDetails" -> Json.arr())

  test("each record gets the rendered report's bytes; a failed render carries the error") {
    val out = run(rml("/people.rml"))(Document("title" -> "Staff"), Document("title" -> "Crew"))
    val texts = out.map(d => pdfText(d.get[BsonBinary]("bytes").get.getData))
    assertEquals(out.map(_.get[BsonString]("mimeType").map(_.getValue)), List(Some("application/pdf"), Some("application/pdf")))
    assert(texts(0).contains("Title: Staff") && texts(1).contains("Title: Crew"), texts.toString)
    ReportTestSupport.Names.foreach(n => assert(texts(0).contains(n), texts(0)))

    val failed = run(rml("/missing.rml"))(Document("title" -> "Staff"))
    assertEquals(failed.map(_.get[BsonString]("error").map(_.getValue)), List(Some("Report not found: /missing.rml")))
  }

  test("the XLSX choice gives a workbook of the report's data: a header row, then the data source's records") {
    val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    val out = run(rml("/people.rml", xlsx))(Document("title" -> "Staff"))
    assertEquals(out.map(_.get[BsonString]("mimeType").map(_.getValue)), List(Some(xlsx)))
    val sheet = new XSSFWorkbook(new ByteArrayInputStream(out.head.get[BsonBinary]("bytes").get.getData)).getSheetAt(0)
    assertEquals((0 to 3).map(sheet.getRow(_).getCell(1).getStringCellValue).toList, "NAME" :: ReportTestSupport.Names)
    assertEquals(sheet.getRow(3).getCell(0).getNumericCellValue, 3.0)
  }
}
