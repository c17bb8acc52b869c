/*
 * Draws a PDF417 barcode as a Swing component. The setters only store the compact flag and the
 * compaction mode. Each paint fills the visible area with the background colour, or white when
 * none is set. It then writes both settings and a UTF8 character set into the inherited hint map,
 * encodes the value at the component's pixel size and renders the matrix.
 */
package com.alvator.barcode

import scala.language.`3.0-migration`
import javax.swing._
import java.awt._
import com.alvator.arch._
import com.google.zxing._
import com.google.zxing.pdf417.PDF417Writer
import com.google.zxing.pdf417.encoder.Compaction

class PDF417Bean extends JComponent with IBarcodeBean with Barcode2DBean {
  val m_Logger = ElxLoggerJ getLogger classOf[PDF417Bean]
  val m_Writer = new PDF417Writer
  var m_Compaction = false
  var m_Resolution: Int = 2
  var m_CompactMode = Compaction.AUTO

  /**
   * An unknown name, including one in the wrong case such as "numeric", logs a warning and resets
   * the mode to AUTO rather than keeping the previous one.
   */
  def setCompactMode(mode: String) {
    mode match {
      case "Numeric" => m_CompactMode = Compaction.NUMERIC
      case "Auto" => m_CompactMode = Compaction.AUTO
      case "Byte" => m_CompactMode = Compaction.BYTE
      case "Text" => m_CompactMode = Compaction.TEXT
      case _ =>
        m_Logger warn "Mode " + mode + " not recognized. Use Auto as default."
        m_CompactMode = Compaction.AUTO
    }
  }
  def setCompaction(isCompact: Boolean) {
    m_Compaction = isCompact
  }
  override def paint(g: Graphics) {
    val g2 = g.asInstanceOf[Graphics2D]
    val sz = getSize
    val bg = Option(getBackground).getOrElse(Color.WHITE)

    g2 setColor bg
    g2.fill(getVisibleRect)

    // If encoding or rendering throws, the error is logged with the value and only the background
    // fill stays visible.
    try {
      val width = sz.getWidth.asInstanceOf[Int]
      val height = sz.getHeight.asInstanceOf[Int]

      m_Hints.put(EncodeHintType.PDF417_COMPACT, Boolean.box(m_Compaction))
      m_Hints.put(EncodeHintType.PDF417_COMPACTION, m_CompactMode)
      m_Hints.put(EncodeHintType.CHARACTER_SET, "UTF8")
      
      val bm = m_Writer.encode(m_Value, BarcodeFormat.PDF_417, width, height, m_Hints)

      renderImage(g2, bm, sz, this)
    } catch { case ex: Exception => m_Logger error ("Unable to generate PDF417 barcode with value " + m_Value + "." + ex.getMessage, ex) }
  }

  def getComponent(): JComponent = this
}
