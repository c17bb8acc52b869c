/**
 * Barcode2DBean trait implementing features common to all 2D BarCodeBeans
 * 
 */
package com.alvator.barcode

import scala.language.`3.0-migration`
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.util.HashMap
import javax.swing.JComponent
import com.google.zxing._
import com.google.zxing.common.BitMatrix

trait Barcode2DBean {
  /**
   * These are ARGB ints with full alpha, written straight into a TYPE_INT_ARGB image as opaque
   * white and opaque black.
   */
  val WHITE = 0xFFFFFFFF
  val BLACK = 0xFF000000	

  var m_Angle = 0.0
  var m_Value = ""
  /**
   * Implementors put encoder hints here before encoding, and the same map is reused on every call.
   */
  val m_Hints = new HashMap[EncodeHintType, Object]

  /**
   * Each matrix cell becomes one pixel: set cells are black and clear cells white. The whole image
   * is then stretched from the origin to fill dim. If dim's proportions differ from the matrix,
   * modules are scaled unevenly, for example a 20x20 matrix in a 200x100 area gives cells 10
   * pixels wide and 5 high.
   */
  def renderImage(g2: Graphics2D, bm: BitMatrix, dim: Dimension, comp: JComponent) {
    val mxHeight = bm.getHeight()
    val mxWidth = bm.getWidth()
    val image = new BufferedImage(mxWidth, mxHeight, BufferedImage.TYPE_INT_ARGB)
    for(y <- 0 until mxHeight) {
      for(x <- 0 until mxWidth) {
        if(bm.get(x, y)) image.setRGB(x, y, BLACK)
        else image.setRGB(x, y, WHITE)
      }
    }	  
    g2.drawImage(image, 0, 0, dim.getWidth().asInstanceOf[Int], dim.getHeight().asInstanceOf[Int],
                 0, 0, mxWidth, mxHeight, comp);
    image.flush()
  }
  
  def setAngleDegrees(angleDegrees: Double) {
    m_Angle = angleDegrees
  }
    
  def setCode(code: String) { m_Value = code }	
}
