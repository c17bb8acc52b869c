/*
 * Renders an exported report's virtual DOM into PDF bytes with PDFBox. The companion's apply
 * builds a PdfBuilder for the request and runs it. run turns a VElement into a table structure
 * that TableBuilder lays out by calling back into set, fillBox, setStroke, setHeader, setFooter,
 * isNewPage and buildNewPage. The builder owns one PDDocument and one current content stream;
 * buildNewPage swaps that stream for a fresh page, and getBytes closes it before saving. Callers
 * give x from the left margin and y downward from yStartDim, and each drawing method converts
 * these to PDF's bottom-up coordinates.
 */
package ambience.adhocreport.`export`.pdf

import ambience.adhocreport.Model.{ExportRequest, PageFormat}
import ambience.adhocreport.ReportTextProperties.TextWidthLimitPx
import ambience.adhocreport.`export`.PDFPageFormat.A4Format
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.pdf.Pdf.{Alignment, Center, Left, Right, ZeroDim}
import ambience.adhocreport.`export`.pdf.PdfBuilder.{BorderStyle, RectData, RelativePosition, TextProperty}
import ambience.adhocreport.`export`.pdf.table.HFTextBuilder._
import ambience.adhocreport.`export`.pdf.table.{HFTextBuilder, TableBuilder}
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.{VElement, VNode, VText}
import io.circe.Json
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font._
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}

import java.awt.Color
import java.io.{ByteArrayOutputStream, InputStream}

/**
 * Shared geometry and text types, plus font helpers that need no builder instance.
 */
object PdfBuilder {
  lazy val TextWidthLimit: Dim = Dim.px(TextWidthLimitPx)

  /**
   * A box in the builder's caller coordinates; x2 and y2 give the far edges, e.g. x 10pt with
   * width 30pt gives x2 40pt.
   */
  final case class RectData(x: Dim, y: Dim, width: Dim, height: Dim) {
    def x2: Dim = x + width
    def y2: Dim = y + height
  }

  final case class RelativePosition(left: Dim, right: Dim, top: Dim, btm: Dim)
  final case class TextProperty(font: FontName, size: Dim, weight: Int, align: String, color: Color, padding: RelativePosition)
  final case class BorderStyle(lineWidth: Dim, borderType: String, color: Color)

  def apply(v: VNode, expRequest: ExportRequest): Array[Byte] = new PdfBuilder(expRequest).run(v)

  /**
   * Measures with the standard Type1 font only, so unlike the instance's textWidth it ignores the
   * embedded font used for non-ASCII text.
   */
  def getTextWidth(text: String, textProperty: TextProperty): Dim = {
    Pdf.stringWidth(new PDType1Font(textProperty.font), textProperty.size, text)
  }

  def getLineHeight(textProperty: TextProperty): Dim = {
    Pdf.lineHeight(new PDType1Font(textProperty.font), textProperty.size)
  }

  // true when the text has any character outside 7-bit ASCII
  def containsUnicode(str: String): Boolean = {
    str.exists { ch => ch > '\u007f' }
  }

  /**
   * Reads the TTF from the classpath and embeds it in the given document, so each call loads it
   * again for that document.
   */
  def getFont(doc: PDDocument): PDType0Font = {
    val fontStream: InputStream = getClass.getResourceAsStream("/font/elx-special-characters.ttf")
    PDType0Font.load(doc, fontStream)
  }
}

class PdfBuilder(val expRequest: ExportRequest) extends LoggingHelper2 {
  import expRequest._

  /**
   * Falls back to A4 when the request has no page format; every size and margin below comes from
   * it.
   */
  val pageFormat: PageFormat = reportRequest.pageFormat.getOrElse(A4Format)

  val bodyHeight: Dim = Dim(pageFormat.height)
  val bodyWidth: Dim  = Dim(pageFormat.width)

  val doc: PDDocument = new PDDocument()

  /**
   * Opened during construction, so a first page always exists; it relies on doc, bodyWidth and
   * bodyHeight being initialized above it.
   */
  private var contents: PDPageContentStream = newPage()

  val MarginLeft: Dim   = Dim(pageFormat.marginLeft)
  val MarginRight: Dim  = Dim(pageFormat.marginRight)
  val MarginTop: Dim    = Dim(pageFormat.marginTop)
  val MarginBottom: Dim = Dim(pageFormat.marginBottom)

  /**
   * Anything that is not a VElement is only printed, leaving the single blank starting page; the
   * document is closed in every case, after getBytes has saved it.
   */
  def run(v: VNode): Array[Byte] = try {
    v match {
      case tHtml: VElement =>
        val tStructure = TableStructure.build(tHtml)
        TableBuilder(tStructure, this)
      case html: VText     => println("VTEXT " + html)
      case x               => println("OTHER " + x)
    }
    getBytes()
  } finally doc.close()

  val HeaderRow: PageHFRow = getHFRow(_.headerOption)
  val FooterRow: PageHFRow = getHFRow(_.footerOption)

  val font: PDType0Font = PdfBuilder.getFont(doc)
  val fontSize: Dim = Dim.pts(12)

  /**
   * Lowest page y that content may reach before isNewPage asks for a new page.
   */
  val BottomLimit: Dim = MarginBottom + TopOrBottomMargin + fontSize

  /**
   * Top of the drawable area in page coordinates; a header row lowers it by one fontSize line.
   */
  val yStartDim: Dim = if (HeaderRow == EmptyPageHFRow) bodyHeight - MarginTop else bodyHeight - MarginTop - fontSize

  /**
   * Alpha is set before beginText because graphics-state changes go outside the text object; then
   * the font is chosen for this text and positioned via setLineOffset.
   */
  def set(x: Dim, y: Dim, text: String, textProperty: TextProperty): Unit = {
    val lineHeight: Dim = PdfBuilder.getLineHeight(textProperty)
    setTransparent(textProperty.color)
    contents.beginText()
    handleFont(text, textProperty)
    setLineOffset(x, y)
    contents.setNonStrokingColor(textProperty.color)
    contents.showText(text)
    contents.endText()
  }

  /**
   * The clip starts at the bottom margin and spans the margin-to-margin width and the full page
   * height.
   */
  def startClip():Unit = {
    val x = MarginLeft.pts; val y = MarginBottom.pts
    val width = bodyWidth - (MarginLeft + MarginRight)
    val height = Dim(pageFormat.height).pts
    contents.addRect(x, y, width.pts, height)
    contents.clip()
  }

  /**
   * Same clip, but applied to the given stream rather than the current one.
   */
  def startClip(contents:PDPageContentStream):Unit = {
    val x = MarginLeft.pts; val y = MarginBottom.pts
    val width = bodyWidth - (MarginLeft + MarginRight)
    val height = Dim(pageFormat.height).pts
    contents.addRect(x, y, width.pts, height)
    contents.clip()
  }

  def fillBox(rowRec: RectData, color: Color): Unit = fillBox(rowRec.x, rowRec.y, rowRec.width, rowRec.height, color)

  /**
   * PDF rectangles grow upward from their lower-left corner, so with yStartDim 800pt, y 100pt and
   * height 20pt the box covers 700pt to 720pt.
   */
  def fillBox(x: Dim, y: Dim, width: Dim, height: Dim, color: Color): Unit = {
    setTransparent(color)
    contents.setNonStrokingColor(color)
    contents.addRect((MarginLeft + x).pts, (yStartDim - y).pts, width.pts, height.pts)
    contents.fill()
  }

  /**
   * A new graphics state is made on each call; alpha 255 gives 1.0 and 128 about 0.5, applied to
   * fills and text.
   */
  def setTransparent(color: Color): Unit = {
    val gs = new PDExtendedGraphicsState
    gs.setNonStrokingAlphaConstant(color.getAlpha / 255f)
    gs.setAlphaSourceFlag(true)
    contents.setGraphicsStateParameters(gs)
  }

  def setStroke(rowRec: RectData, borderStyle: BorderStyle): Unit =
    setStroke(rowRec.x, rowRec.y, rowRec.width, rowRec.height, borderStyle)

  /**
   * Draws only the top edge of the box; for the 800/100/20 example above, the line sits at 720pt.
   */
  def setStroke(x: Dim, y: Dim, width: Dim, height: Dim, borderStyle: BorderStyle): Unit = {
    contents.setStrokingColor(borderStyle.color)
    contents.setLineWidth(borderStyle.lineWidth.pts)
    val yPos = (yStartDim - y).pts + height.pts
    contents.moveTo((MarginLeft + x).pts, yPos)
    contents.lineTo((MarginLeft + x).pts + width.pts, yPos)
    contents.stroke()
  }

  /**
   * Drawn at yStartDim itself, the top line of the body.
   */
  def setHeader(footerInfo: String, align: Alignment): Unit = {
    val yPos = ZeroDim
    setInfoOption(footerInfo, align, yPos)
  }

  /**
   * With no header, yStartDim minus this yPos puts the footer exactly at BottomLimit; with a
   * header it lands one fontSize lower.
   */
  def setFooter(headerInfo: String, align: Alignment): Unit = {
    val yPos = bodyHeight - (MarginTop + BottomLimit)
    setInfoOption(headerInfo, align, yPos)
  }

  /**
   * E.g. with yStartDim 800pt and BottomLimit 60pt, y 745pt maps to 55pt, below the limit, so this
   * returns true.
   */
  def isNewPage(y: Dim): Boolean = {
    val yPos = yStartDim - y
    if (yPos < BottomLimit) true else false
  }

  /**
   * The old stream is closed before switching, and all later drawing goes to the new page.
   */
  def buildNewPage(): Unit = {
    contents.close()
    contents = newPage()
  }

  private def setInfoOption(text: String, align: Alignment, yPos: Dim): Unit = {
    val padding = RelativePosition(ZeroDim, ZeroDim, ZeroDim, ZeroDim)
    val textProperty: TextProperty = TextProperty(FontName.HELVETICA_OBLIQUE, fontSize, 0, align.id, Color.BLACK, padding)

    // Positions are relative to MarginLeft, which set adds back. Right makes the text end at the
    // right margin, and Center subtracts MarginLeft so the text is centered on the whole page
    // width.
    val xPos = align match {
      case Left   => ZeroDim
      case Right  => bodyWidth - MarginLeft - MarginRight - textWidth(text, textProperty)
      case Center => Dim((bodyWidth - textWidth(text, textProperty)).twips / 2) - MarginLeft
    }
    set(xPos, yPos, text, textProperty)
  }

  private def newPage(): PDPageContentStream = {
    val page = new PDPage(new PDRectangle(bodyWidth.pts, bodyHeight.pts))
    doc.addPage(page)
    new PDPageContentStream(doc, page)
  }

  /**
   * Closes the current stream so its content is written before saving; nothing can be drawn
   * afterwards.
   */
  def getBytes(): Array[Byte] = {
    val baos = new ByteArrayOutputStream()
    contents.close()
    doc.save(baos)
    baos.toByteArray
  }

  /**
   * Returns EmptyPageHFRow when the request has no page format or getPageHFRow yields nothing for
   * the selected JSON.
   */
  def getHFRow(fn: PageFormat => Json): PageHFRow =
    reportRequest.pageFormat.flatMap(pf => getPageHFRow(fn(pf))).getOrElse(HFTextBuilder.EmptyPageHFRow)

  /** The width of text in the font set draws it with. */
  def textWidth(text: String, textProperty: TextProperty): Dim =
    // Uses the same font choice as handleFont, so measured widths match what set actually draws.
    Pdf.stringWidth(fontFor(text, textProperty), textProperty.size, text)

  // non-ASCII text needs the embedded font, the standard 14 fonts can't encode it
  private def fontFor(text: String, textProperty: TextProperty): PDFont =
    if (PdfBuilder.containsUnicode(text)) font
    else new PDType1Font(textProperty.font)

  private def handleFont(text: String, textProperty: TextProperty): Unit =
    contents.setFont(fontFor(text, textProperty), textProperty.size.pts)

  /**
   * Converts caller offsets to page coordinates: x 0 lands on the left margin and y 0 on
   * yStartDim.
   */
  private def setLineOffset(x: Dim, y: Dim): Unit = {
    val yPos = (yStartDim - y).pts
    val xPos = (MarginLeft + x).pts
    contents.newLineAtOffset(xPos, yPos)
  }
}
