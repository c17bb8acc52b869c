package com.alvator.barcode

import java.awt.{Color, Graphics, Graphics2D}
import javax.swing.JComponent

import com.google.zxing.{BarcodeFormat, EncodeHintType}
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import com.alvator.arch.ElxLoggerJ

/**
 * QR Code drawn with zxing, with an error correction level (L, M, Q or H; M where not given or
 * unknown) and a character set for the text.
 */
class QRCodeBean extends JComponent with IBarcodeBean with Barcode2DBean {
  val m_Logger = ElxLoggerJ.getLogger(classOf[QRCodeBean])
  val m_Writer = new QRCodeWriter

  def getComponent(): JComponent = this

  def setErrorCorrectionLevelValue(level: String): Unit = {
    val ecl =
      try Option(level).map(l => ErrorCorrectionLevel.valueOf(l.trim.toUpperCase)).getOrElse(ErrorCorrectionLevel.M)
      catch { case _: IllegalArgumentException => ErrorCorrectionLevel.M }
    m_Hints.put(EncodeHintType.ERROR_CORRECTION, ecl)
  }

  def setCharacterSet(charset: String): Unit =
    if (charset != null && charset.nonEmpty) m_Hints.put(EncodeHintType.CHARACTER_SET, charset)

  override def paint(g: Graphics): Unit = {
    val g2 = g.asInstanceOf[Graphics2D]
    val sz = getSize()
    g2.setColor(Option(getBackground()).getOrElse(Color.WHITE))
    g2.fill(getVisibleRect())
    try {
      val bm = m_Writer.encode(m_Value, BarcodeFormat.QR_CODE, sz.width, sz.height, m_Hints)
      renderImage(g2, bm, sz, this)
    } catch { case ex: Exception => m_Logger.error(ex.getMessage) }
  }
}
