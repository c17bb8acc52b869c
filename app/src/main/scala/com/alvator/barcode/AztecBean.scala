/**
 * AztecBean class generates Aztec BarCode image 
 * 
 */
package com.alvator.barcode

import scala.language.`3.0-migration`
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import com.google.zxing._
import javax.swing.JComponent
import com.google.zxing.aztec.AztecWriter
import com.alvator.arch.ElxLoggerJ

class AztecBean extends JComponent with IBarcodeBean with Barcode2DBean {
  val m_Logger = ElxLoggerJ.getLogger(classOf[AztecBean])

  val m_Writer = new AztecWriter()

  var m_Layers = 0
 
  def getComponent(): JComponent = this
  	
  /**
   * Stores the layer count only; paint copies it into the AZTEC_LAYERS hint on each repaint.
   */
  def setLayers(layer: Int) {
    m_Layers = layer
  }

  /**
   * The visible area is first filled with the background, or white if none is set. m_Value is then
   * encoded at the component's current size and scaled into it. Any encoding exception is only
   * logged, so the component shows just the cleared background.
   */
  override def paint(g: Graphics) {
    val g2 = g.asInstanceOf[Graphics2D]
    val sz = getSize()
    val bg = Option(getBackground()).getOrElse(Color.WHITE)
    g2.setColor(bg)
    g2.fill(getVisibleRect())
    try {
      val width = sz.getWidth.asInstanceOf[Int]
      val height = sz.getHeight.asInstanceOf[Int]
      // m_Hints is shared and mutable, so the value from the latest setLayers call replaces any
      // earlier one before each encode.
      m_Hints.put(EncodeHintType.AZTEC_LAYERS, Integer.valueOf(m_Layers))
      val bm = m_Writer.encode(m_Value, BarcodeFormat.AZTEC, width, height, m_Hints)
      renderImage(g2, bm, sz, this)
    } catch {
      case ex: Exception => m_Logger.error(ex.getMessage)
    }
  }  
}
