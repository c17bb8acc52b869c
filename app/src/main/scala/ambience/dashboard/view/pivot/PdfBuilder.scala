/*
 * Renders a virtual-DOM table as a single-page PDF and returns the saved bytes. run turns a
 * VElement into a TableStructure and passes it to TableDisplay, with PdfMetrics measuring text in
 * the bold Helvetica font and PdfPresenter drawing boxes and text onto the page's one content
 * stream. Drawing uses the body size stored by setSize to flip y coordinates, so that size must be
 * in place before any drawing call. Afterwards the media box is set to the body size plus margins,
 * the stream is closed and the document is saved.
 */
package ambience.dashboard.view.pivot

import java.io.ByteArrayOutputStream
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.{PDType1Font, Standard14Fonts}

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.{VElement, VNode}

import ambience.dashboard.view.pivot.Pdf.Dim
import ambience.dashboard.view.pivot.table.{Presenter, TableDisplay, TableStructure, TextMetrics}

object PdfBuilder {
  /**
   * Each call gets a fresh builder because run closes its document.
   */
  def apply(v: VNode) = (new PdfBuilder()).run(v)
}

class PdfBuilder extends LoggingHelper2 {
  val doc      = new PDDocument
  val page     = new PDPage
  doc.addPage(page)

  val contents = new PDPageContentStream(doc, page)

  val Margin   = Dim.cm(1.0f)

  val font     = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
  val fontSize = Dim.pts(12.0f)

  object PdfMetrics extends TextMetrics {
    def width(txt: String) : Dim = Pdf.stringWidth(font, fontSize, txt)
    def lineHeight : Dim = Pdf.lineHeight(font, fontSize)
  }

  object PdfPresenter extends Presenter {

    private var bodyWidth = Dim.twips(0.0f)
    private var bodyHeight = Dim.twips(0.0f)

    def getWidth : Dim = Margin + Margin + bodyWidth
    def getHeight : Dim = Margin + Margin + bodyHeight

    def setSize(width: Dim, height: Dim) : Unit = {
      bodyWidth = width
      bodyHeight = height
    }

    def box(x: Dim, y: Dim, width: Dim, height: Dim) : Unit = {

      contents.setStrokingColor(0.6f, 0.6f, 0.6f)
      contents.setLineWidth(1.0f)

      // PDF's origin is bottom-left, so a top-based y is flipped as Margin + bodyHeight - y, and
      // the negative height draws downward. With bodyHeight 100pt and y 20pt, the top edge is 80pt
      // plus the margin.
      contents.addRect(
        (Margin + x).pts,
        (Margin + bodyHeight - y).pts,
        width.pts,
        -height.pts)

      contents.stroke()
    }

    def fillBox(x: Dim, y: Dim, width: Dim, height: Dim) : Unit = {

      contents.setNonStrokingColor(0.8f, 0.8f, 0.8f)
      contents.setStrokingColor(0.6f, 0.6f, 0.6f)
      contents.setLineWidth(1.0f)

      contents.addRect(
        (Margin + x).pts,
        (Margin + bodyHeight -y).pts,
        width.pts,
        -height.pts)

      contents.fillAndStroke()
    }

    def set(x: Dim, y: Dim, text: String) : Unit = {

      contents.beginText()
      contents.setFont(font, fontSize.pts)
      contents.setNonStrokingColor(0.2f, 0.2f, 0.2f)
      // Uses the same flip as box, so text lines up with the cells.
      contents.newLineAtOffset((Margin + x).pts, (Margin + bodyHeight - y).pts)
      contents.showText(text)
      contents.endText()
    }
  }

  /**
   * A node that is not a VElement draws nothing, which leaves a page of margins only. The finally
   * block closes the document even on failure.
   */
  def run(v: VNode) : Array[Byte] = try {

    v match {
      case table: VElement =>

        val t = TableStructure.build(table)

        TableDisplay(t, PdfMetrics, PdfPresenter)

      case _ =>
    }

    setFinalSize(fullWidth, fullHeight)
    getBytes()
  } finally {
    doc.close()
  }

  def fullWidth : Dim = PdfPresenter.getWidth
  def fullHeight : Dim = PdfPresenter.getHeight
  

  def setFinalSize(w: Dim, h: Dim) : Unit = {
    val mediaBox = new PDRectangle(w.pts, h.pts)
    page.getCOSObject().setItem(COSName.MEDIA_BOX, mediaBox)
  }

  def getBytes() : Array[Byte] = {

    val baos = new ByteArrayOutputStream()
    // The content stream must be closed before save so that its drawing is written to the page.
    contents.close()
    doc.save(baos)

    baos.toByteArray
  }
}
