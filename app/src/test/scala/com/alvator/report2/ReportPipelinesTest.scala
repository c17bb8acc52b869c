/*
 * Renders one people report through each output pipeline and checks every result in its own
 * format. The formats are PDF text and image objects, HTML and XHTML text, CSV quoting, zipped
 * page images, PostScript and PCL prefixes, PPTX and ODS zip entries, Glint read back into RTF and
 * PDF, and XLSX pictures. Each test builds RML text with peopleReport, optionally splicing in an
 * extra element or editing the text with replace. It then renders that text with render and
 * decodes the bytes with the small readers defined here. The last tests read table-of-contents
 * levels from the logical RML output and check that malformed RML fails to load.
 */
package com.alvator.report2

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException, StringWriter}
import java.nio.charset.StandardCharsets
import java.util.zip.{ZipEntry, ZipInputStream}
import javax.imageio.ImageIO

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor

import com.typesafe.config.ConfigFactory

import com.alvator.arch.{CustomSysConfig, Elixir, MimeType, MimeTypes, SystemConfig}
import com.alvator.data2.RepositoryDataSourceManager
import com.alvator.glint.EyeReader
import com.alvator.pdf.Glint2PDF
import com.alvator.report2.engine._
import com.alvator.report2.logical.model.{Page, PageSequence}
import com.alvator.report2.physical.odf.OdfPipeline
import com.alvator.report2.physical.sxlsx.SXLSXGenerator
import com.alvator.rtf.GlintRTF

import ReportEnv._

/** Renders the people report (data from a Text data source) through each output pipeline. */
class ReportPipelinesTest extends munit.FunSuite {

  /**
   * The values the data rows must yield; assertNames looks for each of them in a rendered output.
   */
  private val Names = List("Ann Archer", "Bob Baker", "Cy Carter")

  /**
   * Joins the text of every page with newlines, taking page numbers from 1 to getNumberOfPages as
   * PdfReader counts them.
   */
  private def pdfText(bytes: Array[Byte]): String = {
    val reader = new PdfReader(bytes)
    (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
  }

  /** The number of image objects in a PDF. */
  private def pdfImages(bytes: Array[Byte]): Int = {
    // The count scans object numbers from 1 up to getXrefSize, skipping entry 0, which in a PDF
    // cross-reference table is the head of the free list and never a real object.
    val reader = new PdfReader(bytes)
    (1 until reader.getXrefSize).count { i =>
      reader.getPdfObject(i) match {
        // Image XObjects are stream dictionaries whose Subtype is Image, and a stream is a
        // PdfDictionary in this library, so the first case catches them; any other kind of object
        // counts as false.
        case s: com.lowagie.text.pdf.PdfDictionary => s.get(com.lowagie.text.pdf.PdfName.SUBTYPE) == com.lowagie.text.pdf.PdfName.IMAGE
        case _ => false
      }
    }
  }

  /**
   * Decodes the text-based outputs as UTF-8; the PDF, PostScript and PCL prefixes are read as
   * ISO-8859-1 instead, so that each byte maps to exactly one character.
   */
  private def text(bytes: Array[Byte]) = new String(bytes, StandardCharsets.UTF_8)

  /**
   * Fails on the first name missing from s, and the failure message holds at most the first 3000
   * characters of the output.
   */
  private def assertNames(s: String): Unit = Names.foreach(n => assert(s.contains(n), s"$n not in:\n${s.take(3000)}"))

  /** The entries of a zip, in order, with their method and bytes. */
  private def unzip(bytes: Array[Byte]): List[(ZipEntry, Array[Byte])] = {
    // Entries come back in stream order, which the ODS test depends on. readAllBytes stops at the
    // end of the current entry, and getNextEntry returning null ends the list.
    val zin = new ZipInputStream(new ByteArrayInputStream(bytes))
    Iterator.continually(zin.getNextEntry).takeWhile(_ != null).map(e => e -> zin.readAllBytes()).toList
  }

  test("PDF: the page header and each data row are in the document") {
    val pdf = render(new PDFPipeline, MimeTypes.PDF, peopleReport())
    // Every PDF file opens with the five-byte %PDF- signature.
    assert(new String(pdf.take(5), StandardCharsets.ISO_8859_1) == "%PDF-")
    val s = pdfText(pdf)
    // The page header shows the title parameter; the parameter test below sets it to another value
    // and expects that value here instead.
    assert(s.contains("Title: People"), s)
    assertNames(s)
  }

  test("HTML and XHTML, plain and zipped, carry the data rows") {
    assertNames(text(render(new HTMLPipeline, MimeTypes.HTML, peopleReport())))
    val xhtml = text(render(new XHTMLPipeline, MimeTypes.XHTML, peopleReport()))
    // Only the XHTML output is required to declare the XHTML namespace; the plain HTML output is
    // checked for the names alone.
    assert(xhtml.contains("http://www.w3.org/1999/xhtml"), xhtml.take(500))
    assertNames(xhtml)
    // For the zipped variants the text of every entry is joined before the names are sought, so it
    // does not matter which entry holds them.
    for ((p, m) <- List(new HTMLZipPipeline -> MimeTypes.HTML_ZIP, new XHTMLZipPipeline -> MimeTypes.XHTML_ZIP)) {
      val entries = unzip(render(p, m, peopleReport()))
      assertNames(entries.map(e => text(e._2)).mkString)
    }
  }

  test("CSV and XML carry the data rows") {
    assertNames(text(render(new CSVPipeline, MimeTypes.CSV, peopleReport())))
    val xml = text(render(new XMLPipeline, MimeTypes.XML, peopleReport()))
    // loadString throws on malformed XML, so this line alone checks that the output parses; its
    // result is not used.
    scala.xml.XML.loadString(xml)
    assertNames(xml)
  }

  test("CSV: a text holding the separator or a quote stays one field, with and without a qualifier") {
    // The literal value holds both the comma separator and double quotes, the two characters that
    // force CSV quoting.
    val note = """<field name="note" left="6200" top="0" width="3000" height="300" font-name="SansSerif" font-size="200">
                 |  <control-source type="Literal">Archer, "Ann"</control-source></field>""".stripMargin
    val plain = text(render(new CSVPipeline, MimeTypes.CSV, peopleReport(extra = note)))
    // Without a qualifier only the field that needs it is quoted: the name stays bare, the note is
    // wrapped in quotes with each inner quote doubled, and the row ends with CR LF.
    assert(plain.contains("Ann Archer,\"Archer, \"\"Ann\"\"\"\r\n"), plain)
    val meta = """<metadata version="2" location="/people.rml"/>"""
    // The Qualifier parameter is spliced in as render details just after the metadata tag. With
    // the qualifier set to a double quote every field is wrapped, so the name is quoted too.
    val quoted = peopleReport(extra = note).replace(meta, meta + """<render-details mime-type="text/csv"><param key="Qualifier">"</param></render-details>""")
    val qualified = text(render(new CSVPipeline, MimeTypes.CSV, quoted))
    assert(qualified.contains("\"Ann Archer\",\"Archer, \"\"Ann\"\"\"\r\n"), qualified)
  }

  test("image, SVG, PostScript and PCL pipelines write their formats") {
    val img = new ImagePipeline
    // The image pipeline is told its output type before rendering; with JPEG_ZIP it writes its
    // images into a zip.
    img.setMIMEType(MimeTypes.JPEG_ZIP)
    val pages = unzip(render(img, MimeTypes.JPEG_ZIP, peopleReport()))
    // ImageIO.read returns null when no installed reader recognises the bytes, so a non-null
    // result shows that the first entry is a readable image.
    assert(pages.nonEmpty && ImageIO.read(new ByteArrayInputStream(pages.head._2)) != null)
    val svg = unzip(render(new SVGPipeline, MimeTypes.ZIP, peopleReport()))
    assertNames(svg.map(e => text(e._2)).mkString)
    val ps = render(new PostScriptPipeline, MimeTypes.POSTSCRIPT, peopleReport())
    // A PostScript file opens with %!PS; on failure the message shows the first 40 bytes.
    assert(new String(ps.take(4), StandardCharsets.ISO_8859_1) == "%!PS", new String(ps.take(40), StandardCharsets.ISO_8859_1))
    val pcl = new String(render(new PCLPipeline, MimeTypes.PCL, peopleReport()), StandardCharsets.ISO_8859_1)
    // The PCL stream must open with exactly this escape prefix, and the names must appear as plain
    // bytes later in the stream.
    assert(pcl.startsWith("\u001b%-12345X\u001bE"), pcl.take(40))
    assert(pcl.contains("Ann Archer"))
  }

  test("PPTX is a presentation whose slide holds the rows") {
    val entries = unzip(render(new PPTXPipeline, MimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation"), peopleReport()))
    // Slides are the zip entries named under ppt/slides/slide; if none is found, the failure
    // message lists every entry name.
    val slides = entries.filter(_._1.getName.startsWith("ppt/slides/slide"))
    assert(slides.nonEmpty, entries.map(_._1.getName).toString)
    assertNames(slides.map(e => text(e._2)).mkString)
  }

  test("PPTX: a rounded rectangle 10 twips high and a horizontal line (height 0) are drawn as images on the slide") {
    val pptx = MimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation")
    // Two shapes are tried: a 10-unit-high rounded rectangle and a zero-height line. Each must
    // leave at least one file under ppt/media/, while the names must still appear on the slide.
    for (extra <- List(
        """<rect name="bar" left="6200" top="0" width="2000" height="10" border-radius="40" background-color="Black"/>""",
        """<line name="rule" left="0" top="350" width="6000" height="0" version="1" divisor="100" x1="0" y1="0" x2="100" y2="0" line-width="20"/>""")) {
      val entries = unzip(render(new PPTXPipeline, pptx, peopleReport(extra = extra)))
      assert(entries.exists(_._1.getName.startsWith("ppt/media/")), s"$extra: ${entries.map(_._1.getName)}")
      assertNames(entries.filter(_._1.getName.startsWith("ppt/slides/slide")).map(e => text(e._2)).mkString)
    }
  }

  test("ODS is a zip whose stored mimetype comes first and whose content holds the rows") {
    val entries = unzip(render(new OdfPipeline, MimeTypes.ODS, peopleReport()))
    // OpenDocument packaging puts the mimetype entry first and stores it uncompressed, with the
    // package's MIME type as its whole content.
    assertEquals(entries.head._1.getName, "mimetype")
    assertEquals(entries.head._1.getMethod, ZipEntry.STORED)
    assertEquals(text(entries.head._2), MimeTypes.ODS.value)
    // content.xml holds the spreadsheet body; when it is absent, find(...).get fails the test with
    // NoSuchElementException.
    assertNames(text(entries.find(_._1.getName == "content.xml").get._2))
  }

  test("Glint is written, read back, and turned into RTF and into PDF (Glint2PDF's main, file to file)") {
    // render is given a factory that wraps its output stream in a GlintResult for the Glint
    // writer.
    val glint = render(new GlintPipeline, MimeTypes.GLINT, peopleReport(), out => new GlintResult(out))
    val eye = new EyeReader(new ByteArrayInputStream(glint))
    // The people report fits on one page, so EyeReader must count exactly one.
    assertEquals(eye.getPageCount, 1)
    val rtf = new GlintRTF(false)
    // Resources are handed to the RTF writer before any page, and then pages 1 to getPageCount
    // follow in order.
    eye.getResources(rtf)
    (1 to eye.getPageCount).foreach(eye.getPage(_, rtf))
    val w = new StringWriter
    rtf.writeTo(w)
    // Every RTF document opens with {\rtf1.
    assert(w.toString.startsWith("{\\rtf1"), w.toString.take(100))
    assertNames(w.toString)
    // Glint2PDF.main takes an input path and an output path, so the Glint bytes go to a temporary
    // file and the PDF is read back from disk.
    val dir = java.nio.file.Files.createTempDirectory("glint2pdf")
    java.nio.file.Files.write(dir.resolve("people.glint"), glint)
    Glint2PDF.main(Array(dir.resolve("people.glint").toString, dir.resolve("people.pdf").toString))
    assertNames(pdfText(java.nio.file.Files.readAllBytes(dir.resolve("people.pdf"))))
  }

  test("an RTF element's caf\\'e9 with no \\lang is drawn as caf\u00e9 (as GB2312's \\'a8\\'a6 is), not with a replacement character") {
    // RTF text is drawn as glyph shapes in every output, so the page images are compared; the
    // Chinese code page decodes a8 a6 to the e acute whatever the default is.
    def page(lang: String, e: String) = {
      val rtf = s"""<rtf name="note" left="6200" top="0" width="3000" height="300">
                   |  <control-source type="Literal">{\\rtf1\\ansi$lang{\\fonttbl{\\f0 SansSerif;}}\\f0\\fs20 caf$e au lait\\par}</control-source>
                   |</rtf>""".stripMargin
      val img = new ImagePipeline
      img.setMIMEType(MimeTypes.JPEG_ZIP)
      // Only the first page image is compared; the two renderings differ only in the language tag
      // and the escaped bytes of the RTF text.
      unzip(render(img, MimeTypes.JPEG_ZIP, peopleReport(extra = rtf))).head._2
    }
    // The same encoder gives equal JPEG bytes only for equal pixels, so the page drawn with \'e9
    // and no \lang must match the page drawn with \lang2052 and \'a8\'a6.
    assert(page("", "\\'e9").sameElements(page("\\lang2052", "\\'a8\\'a6")), "caf\\'e9 is not drawn as caf\u00e9")
  }

  test("a report parameter set by the caller fills the page header") {
    // read parses the RML text into a report model without rendering it, so the parameter can be
    // changed before processing.
    val report = read(peopleReport())
    report.getParameter("title").setValue("Staff")
    val out = new ByteArrayOutputStream
    // The pipeline is driven directly rather than through render. RMLSource pairs the edited model
    // with a data-source manager, and StreamedResult sends the PDF bytes to out.
    new PDFPipeline().process(new RMLSource(report, new RepositoryDataSourceManager), new StreamedResult(out, MimeTypes.PDF))
    assert(pdfText(out.toByteArray).contains("Title: Staff"))
  }

  test("barcodes of each kind are drawn as images in the PDF") {
    // Builds a barcode element with a literal value. basic defaults to the linear-code settings,
    // and the QR code passes its own settings element in its place.
    def barcode(tpe: String, code: String, basic: String = """<type-barcode-basic height="600" bar-width="20" show-text="Yes" check-digit="Yes"/>""") =
      s"""<barcode name="b$tpe" left="6200" top="0" width="2400" height="380" type="$tpe">
         |  <control-source type="Literal">$code</control-source>$basic</barcode>""".stripMargin
    // The EAN13 value is the 12-digit code whose check digit, 1, the rules test works out.
    val extra = List(barcode("Code128", "AB-12"), barcode("EAN13", "400638133393"), barcode("RM4SCC", "SO316XY1A"),
      barcode("QRCode", "hello", """<type-barcode-qrcode error-correction-level="M"/>""")).mkString("\n")
    val images = pdfImages(render(new PDFPipeline, MimeTypes.PDF, peopleReport(extra = extra)))
    // At least three image objects must appear for the four barcodes.
    assert(images >= 3, s"$images images")
  }

  test("a Code39 barcode whose basic sets no height, bar width or check digit is still drawn as an image in the PDF") {
    val extra = """<barcode name="b" left="6200" top="0" width="2400" height="380" type="Code39">
                  |  <control-source type="Literal">AB-12</control-source><type-barcode-basic show-text="Yes"/></barcode>""".stripMargin
    // The basic element sets only show-text, so height, bar width and check digit take whatever
    // the engine falls back to; a single image object is enough.
    val images = pdfImages(render(new PDFPipeline, MimeTypes.PDF, peopleReport(extra = extra)))
    assert(images >= 1, s"$images images")
  }

  test("the streamed XLSX generator puts a barcode's image into the workbook as a picture") {
    // The generators read their settings from elixir.rml.xlsx, which the shipped configuration lacks.
    val base = Elixir.getOpt[SystemConfig].map(_.config).getOrElse(ConfigFactory.load())
    // The settings are added only when missing, and withFallback keeps every other setting of the
    // current configuration under the newly registered SystemConfig.
    if (!base.hasPath("elixir.rml.xlsx"))
      Elixir.registerInstance[SystemConfig](CustomSysConfig(ConfigFactory.parseString(
        """elixir.rml.xlsx { image-resolution = 96, big-snap = 100, no-snap = 1, retain-rows = 100, mode = "stream", print-header = "", print-footer = "" }""").withFallback(base)))
    // PPTXPipeline serves only as a shell here: its page listener is replaced so that each
    // laid-out page goes to the streamed XLSX generator.
    val xlsx = new PPTXPipeline {
      override def getPageListener(result: Result): PageListener = new PageListener {
        private var gen: SXLSXGenerator = null
        // startReport must run first because it creates the generator on the result's output
        // stream; addPage and endReport would otherwise find gen null.
        def startReport(ps: PageSource): Unit = gen = new SXLSXGenerator(ps.getLogicalReport, result.getOutputStream, 2)
        def startPageSequence(ps: PageSequence): Unit = ()
        def addPage(page: Page): Unit = gen.renderPage(page)
        def endPageSequence(ps: PageSequence): Unit = ()
        def endReport(ps: PageSource): Unit = gen.close()
      }
    }
    val extra = """<barcode name="b" left="6200" top="0" width="2400" height="380" type="Code128">
                  |  <control-source type="Literal">AB-12</control-source><type-barcode-basic height="600" bar-width="20" show-text="Yes" check-digit="Yes"/></barcode>""".stripMargin
    val wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new ByteArrayInputStream(render(xlsx, MimeTypes.XLSX, peopleReport(extra = extra))))
    // getDrawingPatriarch returns null when the sheet has no drawing, so the null check comes
    // before the shape count. The picture must also be in the workbook's picture list.
    val pictures = wb.getSheetAt(0).getDrawingPatriarch
    assert(pictures != null && pictures.getShapes.size >= 1 && wb.getAllPictures.size >= 1)
  }

  test("group headers in the table of contents stay at level 0 when the group footer is hidden or missing") {
    def levels(footer: String) = {
      // Wraps the detail band in a group on NAME. The three names all differ, so the three rows
      // make three groups, each with a table-of-contents header.
      val rml = peopleReport().replace("<detail height=\"400\">",
        s"""<group field="NAME" sort-order="Ascending" group-on="Value">
           |  <group-header height="400" table-of-contents="Yes"><control-source type="Field" field="NAME"/></group-header>$footer
           |</group><detail height="400">""".stripMargin)
      """<rml:group-header [^>]*TOC_Level="(-?\d+)"""".r.findAllMatchIn(text(render(new LogicalPipeline, MimeTypes.RML_LOGICAL, rml))).map(_.group(1)).toList
    }
    // The footer is tried hidden, absent and visible; each case must yield three TOC_Level values,
    // all 0.
    for (footer <- List("""<group-footer height="300" visible="No"/>""", "", """<group-footer height="300"/>"""))
      assertEquals(levels(footer), List("0", "0", "0"), footer)
  }

  test("section headers in the table of contents stay at level 0 when the section footer is hidden or missing, streamed or paged") {
    def levels(footer: String, paged: Boolean) = {
      val run = """<section-invocation section="main" data-source="people" enabled="Yes"/>"""
      val meta = """<metadata version="2" location="/people.rml"/>"""
      val details = if (paged) """<render-details mime-type="application/x-rml-logical"><param key="Paged">Yes</param></render-details>""" else ""
      // Inserts a table-of-contents section header before the page header and repeats the
      // invocation string so the section runs three times. In the paged case a Paged render
      // parameter is also added after the metadata.
      val rml = peopleReport().replace("<page-header height=\"600\">",
        s"""<section-header height="300" table-of-contents="Yes"><control-source type="Literal">Main</control-source></section-header>$footer
           |<page-header height="600">""".stripMargin).replace(run, run * 3).replace(meta, meta + details)
      """<rml:report-header [^>]*TOC_Level="(-?\d+)"""".r.findAllMatchIn(text(render(new LogicalPipeline, MimeTypes.RML_LOGICAL, rml))).map(_.group(1)).toList
    }
    // Six runs in all, streamed and paged, each with the three footer cases. The levels are read
    // from TOC_Level on the rml:report-header elements of the logical output, and there must be
    // three of them.
    for (paged <- List(false, true); footer <- List("""<section-footer height="300" visible="No"/>""", "", """<section-footer height="300"/>"""))
      assertEquals(levels(footer, paged), List("0", "0", "0"), s"$footer paged=$paged")
  }

  test("a bad RML file is reported as an error") {
    // The section element is never closed, so the XML is malformed and read must throw
    // IOException.
    intercept[IOException](read("""<report><sections><section name="x"></sections></report>"""))
  }
}
