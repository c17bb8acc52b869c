/*
 * Forwards drawing calls to a PDFBox page content stream. It converts y from top-down page
 * coordinates into PDF's bottom-up space by subtracting y from the page height.
 */
package ambience.layout.pdf

import ambience.layout.text.Color
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.util.Matrix

/**
 * Wrapper around the PDPageContentStream whose y coordinates are measured from the top of the page
 */
class ContentStream(cs: PDPageContentStream, height: Float) {
  def addRect(x: Float, y: Float, w: Float, h: Float): Unit =
    // The negative height makes the rectangle grow downward from the flipped y. With page height
    // 800, y 100 and h 50, it spans PDF y 700 down to 650.
    cs.addRect(x, height - y, w, -h)

  def stroke(): Unit =
    cs.stroke()

  def beginText(): Unit =
    cs.beginText()

  def endText(): Unit =
    cs.endText()

  def setFont(f: PDFont, size: Float): Unit =
    cs.setFont(f, size)

  /**
   * Sets both stroke and fill, so outlines and text share one color.
   */
  def setColor(color: Color): Unit = {
    cs.setStrokingColor(color.r, color.g, color.b)
    cs.setNonStrokingColor(color.r, color.g, color.b)
  }

  def setTextTranslation(x: Float, y: Float): Unit =
    cs.setTextMatrix(Matrix.getTranslateInstance(x, height - y))

  def showText(s: String): Unit =
    cs.showText(s)

  def close(): Unit =
    cs.close()
}
