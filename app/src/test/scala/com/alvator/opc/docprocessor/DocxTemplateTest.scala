/*
 * Builds a DOCX template in memory with POI and fills it through Processor with a map of values.
 * The result is read back as DOCX or, when mimeType asks for PDF, as PDF text.
 */
package com.alvator.opc.docprocessor

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.ZipInputStream

import scala.jdk.CollectionConverters._

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument

/** A DOCX template whose /Elx/ paragraphs declare parameters, filled from the caller's values and scripts. */
class DocxTemplateTest extends munit.FunSuite {

  /**
   * Each string becomes one paragraph with a single run, so no placeholder is split across runs.
   */
  private def template(paragraphs: String*): Array[Byte] = {
    val doc = new XWPFDocument
    paragraphs.foreach(p => doc.createParagraph().createRun().setText(p))
    val out = new ByteArrayOutputStream
    doc.write(out)
    out.toByteArray
  }

  /**
   * The /Elx/ paragraph declares greeting from ${who}; the third paragraph holds a script
   * expression that yields AB.
   */
  private val Template = template("/Elx/Parameter/greeting/${who}", "Dear ${greeting},", "Code: ${='ab'.toUpperCase()}")

  private def render(args: Map[String, String]): Array[Byte] = {
    val out = new ByteArrayOutputStream
    // The values travel as a Java map, and a mimeType entry among them picks the output format.
    new Processor(Template, null).render(new DocRenderContext, args.asJava, out)
    out.toByteArray
  }

  test("the filled DOCX holds the values, a line break where the value has one, and no /Elx/ paragraph") {
    val docx = render(Map("who" -> "Ann\nArcher"))
    val doc = new XWPFDocument(new ByteArrayInputStream(docx))
    val texts = doc.getParagraphs.asScala.map(_.getText).toList
    // XWPF reads the break back as a newline, and the /Elx/ paragraph is absent from the output.
    assertEquals(texts, List("Dear Ann\nArcher,", "Code: AB"))
    val zin = new ZipInputStream(new ByteArrayInputStream(docx))
    // Reads word/document.xml straight from the zip to confirm that the newline became a w:br
    // element.
    val xml = Iterator.continually(zin.getNextEntry).takeWhile(_ != null).find(_.getName == "word/document.xml")
      .map(_ => new String(zin.readAllBytes(), "UTF-8")).get
    assert(xml.contains("<w:br"), xml)
  }

  test("asked for PDF, the document's text is written as a PDF") {
    val pdf = Loader.loadPDF(render(Map("who" -> "Bob", "mimeType" -> "application/pdf")))
    try assertEquals(new PDFTextStripper().getText(pdf).trim.linesIterator.toList, List("Dear Bob,", "Code: AB"))
    finally pdf.close()
  }
}
