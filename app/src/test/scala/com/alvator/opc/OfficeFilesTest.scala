/*
 * Writes a spreadsheet, a document and a presentation with the opc builders into memory, then
 * opens the bytes with Apache POI to check the result. Each test builds content and writes it into
 * a ByteArrayOutputStream, through the builder's output or through ZipWriter.write. It then reads
 * the bytes back with the matching POI class, so output POI cannot parse fails the test.
 */
package com.alvator.opc

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import scala.xml.Elem

import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xslf.usermodel.{XMLSlideShow, XSLFTextShape}
import org.apache.poi.xwpf.usermodel.XWPFDocument

import com.alvator.opc.doc.{BasicTableCell, CellContent, Run, RunProperties, Table, TableRow}
import com.alvator.opc.ppt.{Presentation, Slide, TextInfo}
import com.alvator.opc.xls.{Location, Row, Workbook}

/** Office files written by the opc packages and read back with POI. */
class OfficeFilesTest extends munit.FunSuite {

  test("a workbook is written as xlsx with its sheet, text and numbers") {
    val wb = new Workbook()
    val sheet = wb.nextSheet("Sales")
    val row = new Row(0)
    // Location takes the column first: the number at Location(1, 0) is read back as cell 1 of row
    // 0.
    row.addCell(wb.newTextCell(new Location(0, 0), "North"))
    row.addCell(wb.newNumberCell(new Location(1, 0), 42.5))
    sheet.addRow(row)
    val out = new ByteArrayOutputStream()
    wb.output(out)

    val read = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray))
    val s = read.getSheetAt(0)
    assertEquals(read.getSheetName(0), "Sales")
    assertEquals(s.getRow(0).getCell(0).getStringCellValue, "North")
    // A delta of 0 demands exactly 42.5.
    assertEqualsDouble(s.getRow(0).getCell(1).getNumericCellValue, 42.5, 0.0)
  }

  test("boolean cells are written as xlsx booleans") {
    val wb = new Workbook()
    val sheet = wb.nextSheet("Flags")
    val row = new Row(0)
    // The values must come back as boolean cells, since POI's getBooleanCellValue rejects other
    // cell types.
    row.addCell(wb.newBooleanCell(new Location(0, 0), true))
    row.addCell(wb.newBooleanCell(new Location(1, 0), false))
    sheet.addRow(row)
    val out = new ByteArrayOutputStream()
    wb.output(out)

    val read = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray))
    val cells = read.getSheetAt(0).getRow(0)
    assertEquals(cells.getCell(0).getBooleanCellValue, true)
    assertEquals(cells.getCell(1).getBooleanCellValue, false)
  }

  test("a document is written as docx with a table of text") {
    // The content renders a single run of text with whatever run properties the table passes in.
    val text = new CellContent {
      def xml(t: Table, rp: RunProperties): List[Elem] = Run("Quarterly sales").xml(rp)
    }
    val doc = new com.alvator.opc.doc.Document()
    val table = new Table(List(4000, 2000))
    val row = new TableRow
    row.cells += new BasicTableCell(text)
    // Given two contents, the second cell holds two paragraphs, one for each.
    row.cells += new BasicTableCell(List(text, text))
    table.rows += row
    doc.add(table)
    val out = new ByteArrayOutputStream()
    doc.output(out)

    val read = new XWPFDocument(new ByteArrayInputStream(out.toByteArray))
    val cells = read.getTables.get(0).getRow(0).getTableCells
    assertEquals(cells.get(0).getText, "Quarterly sales")
    assertEquals(cells.get(1).getParagraphs.size, 2)
  }

  test("a presentation is written as pptx with a slide holding text and a rectangle") {
    // the package is put together as the report engine's PPT renderer does
    val pkg = new Package()
    // The root relationships point at the presentation part and at the two property parts.
    val rels = pkg.getRelationships
    rels.addRelationship(new Relationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "ppt/presentation.xml"))
    rels.addRelationship(new Relationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties", "docProps/app.xml"))
    rels.addRelationship(new Relationship("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties", "docProps/core.xml"))
    val pres = new Presentation("/ppt/presentation.xml", new java.awt.Dimension(9144000, 6858000))
    val slide = new Slide(pres.getIDGenerator, "/ppt/slides/slide1.xml")
    val info = new TextInfo()
    info.fontName = "Arial"; info.fontSize = 24; info.fontColor = java.awt.Color.black; info.alignment = TextInfo.ALIGN_LEFT
    slide.addText(new java.awt.Rectangle(720, 720, 5760, 720), info, "Quarterly sales")
    // The rectangle is added after the text, and POI lists shapes in that order, so shape 0 is the
    // text box.
    slide.addRectangle(new java.awt.Rectangle(720, 2160, 2880, 1440), java.awt.Color.blue, 0, null, 0)
    pres.addSlide(slide)
    pkg.addPart(pres)
    // Each sub-part of the presentation is added to the package as well, after the presentation
    // itself.
    pres.getSubParts.forEach(p => pkg.addPart(p))
    // ContentTypes is built from pkg after all other parts are in it.
    pkg.addPart(new ContentTypes(pkg))
    val out = new ByteArrayOutputStream()
    ZipWriter.write(pkg, out)

    val read = new XMLSlideShow(new ByteArrayInputStream(out.toByteArray))
    assertEquals(read.getSlides.size, 1)
    val shapes = read.getSlides.get(0).getShapes
    assertEquals(shapes.size, 2)
    assertEquals(shapes.get(0).asInstanceOf[XSLFTextShape].getText, "Quarterly sales")
  }
}
