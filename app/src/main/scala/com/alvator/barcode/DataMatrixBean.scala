/*
 * Draws a Data Matrix barcode as a Swing component. Each paint fills the visible area with the
 * background colour, or white when none is set. It then encodes the inherited value at the
 * component's current pixel size, using the chosen shape hint, and passes the resulting matrix to
 * renderImage.
 */
package com.alvator.barcode

import scala.language.`3.0-migration`
import javax.swing._
import java.awt._
import com.alvator.arch._
import com.google.zxing._
import com.google.zxing.datamatrix.DataMatrixWriter
import com.google.zxing.datamatrix.encoder.SymbolShapeHint

object DataMatrixBean {
  val FORCE_NONE = "None"
  val FORCE_SQUARE = "Square"
  val FORCE_RECTANGLE = "Rectangle"

  /**
   * Compares against the constants, so any other string, such as "square" in lower case, maps to
   * FORCE_NONE.
   */
  def getSymbol(value: String) =
    value match {
      case FORCE_SQUARE => SymbolShapeHint.FORCE_SQUARE
      case FORCE_RECTANGLE => SymbolShapeHint.FORCE_RECTANGLE
      case _ => SymbolShapeHint.FORCE_NONE
  }
}

class DataMatrixBean extends JComponent with IBarcodeBean with Barcode2DBean {
  import DataMatrixBean._

  val m_Logger = ElxLoggerJ getLogger classOf[DataMatrixBean]
  val m_Writer = new DataMatrixWriter
  var m_SymbolShape = FORCE_NONE

  def setSymbolShape(shape: String) {
    assert(shape != null)
    m_SymbolShape = shape
  }

  def getSymbolShape() = m_SymbolShape

  override def paint(g: Graphics) {
    val g2 = g.asInstanceOf[Graphics2D]
    val sz = getSize
    val bg = Option(getBackground).getOrElse(Color.WHITE)

    g2 setColor bg
    g2.fill(getVisibleRect)

    try {
      val width = sz.getWidth.asInstanceOf[Int]
      val height = sz.getHeight.asInstanceOf[Int]

      // The hint is rebuilt on every paint, so a setSymbolShape call takes effect on the next
      // repaint.
      m_Hints.put(EncodeHintType.DATA_MATRIX_SHAPE, getSymbol(m_SymbolShape))
     
      val bm = m_Writer.encode(m_Value, BarcodeFormat.DATA_MATRIX, width, height, m_Hints)

      renderImage(g2, bm, sz, this)
    } catch { case ex: Exception => m_Logger error ex.getMessage }
  }

  def getComponent(): JComponent = this
}
