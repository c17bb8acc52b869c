/**
 * DataBarBarCode class generates DataBarBar Code image
 * 
 */
package com.alvator.barcode

import scala.language.`3.0-migration`
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import com.java4less.rss._
import com.alvator.arch.LoggingHelper2
import com.alvator.barcode.DataBarBarCode.RSSType

object DataBarBarCode {
  /**
   * For example, RSSPart("01", "123") prints as "(01)123".
   */
  case class RSSPart(id: String, value: String) {override def toString() = "(" + id + ")" + value}

  sealed trait RSSType
  object RSSType {
    /**
     * Only these exact strings are matched, including case. Any other string throws
     * IllegalArgumentException, which setType passes on to its caller.
     */
    def apply(s: String): RSSType = {
      s match {
        case "RSS-Expanded" => Expanded
        case "RSS-Limited" => Limited
        case "RSS-Regular" => Regular
        case "RSS-Truncated" => Truncated
        case "RSS-StackedOmnidirectional" => StackedOmnidirectional
        case "RSS-Stacked" => Stacked
        case "RSS-ExpandedStacked" => ExpandedStacked
        case _ =>
          throw new IllegalArgumentException("Unknown RSS type: " + s)
      }
    }
    /**
     * A new encoder is built on every call. Limited uses RSSLimited, the two expanded kinds use
     * RSSExpanded with their format constant, and the rest use RSS with theirs.
     */
    def getRSS(rssType: RSSType): RSS = {
      rssType match {
        case Regular => new RSS(RSS.FORMAT_REGULAR)
        case Truncated => new RSS(RSS.FORMAT_TRUNCATED)
        case Stacked => new RSS(RSS.FORMAT_STACKED)
        case StackedOmnidirectional => new RSS(RSS.FORMAT_STACKED_OMNIDIRECTIONAL)
        case Limited => new RSSLimited()
        case Expanded => new RSSExpanded(RSS.FORMAT_EXPANDED)
        case ExpandedStacked => new RSSExpanded(RSS.FORMAT_EXPANDED_STACKED)
      }
    }
    object Regular extends RSSType
    object Truncated extends RSSType
    object Stacked extends RSSType
    object StackedOmnidirectional extends RSSType
    object Limited extends RSSType
    object Expanded extends RSSType
    object ExpandedStacked extends RSSType
  }
}

class DataBarBarCode extends JComponent with IBarcodeBean with LoggingHelper2 {
  /**
   * Defaults until the setters run: Regular type, empty code, no rotation, bar width 1 and text
   * shown.
   */
  private var m_Type: RSSType = RSSType.Regular
  private var m_Value = ""
  private var m_AngleRadians = 0.0
  private var m_BarWidth = 1
  private var m_PaintText = true

  def getComponent(): JComponent = this

  /**
   * The angle is first brought into [0, 360) and then rounded down to a quarter turn. For example,
   * -100 becomes 260 and gives PI, while 450 becomes 90 and gives PI/2.
   */
  def setAngleDegrees(angleDegrees: Double) {
    var ad = angleDegrees
    while(ad < 0) ad += 360
    while(ad >= 360) ad -= 360
    if(ad < 90) m_AngleRadians = 0
    else if(ad < 180) m_AngleRadians = Math.PI / 2
    else if(ad < 270) m_AngleRadians = Math.PI
    else m_AngleRadians = 3 * Math.PI / 2
  }

  def setType(bcType: String) {
    m_Type = RSSType.apply(bcType)
  }

  def setCode(code: String) { m_Value = code }
  def setBarHeight(height: Int) {}
  def setBarWidth(w: Int) {m_BarWidth = w}
  def setPaintText(b: Boolean) { m_PaintText = b }

  override def paint(g: Graphics) {
    val g2 = g.asInstanceOf[Graphics2D]
    val sz = getSize()
    val bg = Option(getBackground()).getOrElse(Color.WHITE)
    g2.setColor(bg)
    g2.fill(getVisibleRect())
    // A fresh encoder is set up on each paint from the current fields, so setter changes take
    // effect on the next repaint.
    val r = RSSType.getRSS(m_Type)
    r.setCode(m_Value)
    r.setX(m_BarWidth)
    if(!m_PaintText) r.setTextFont(null)
    // first paint only measures the symbol, which is then redrawn centred and rotated
    r.paint(g2)
    // Read after the first paint, this size is what lets the second paint be centred.
    val actual = r.getPaintSize()
    // This clears again, erasing the unrotated output of the measuring paint.
    g2.setColor(bg)
    g2.fill(getVisibleRect())
    // Origin moves to the component centre, the rotation is applied there, then the origin shifts
    // back by half the symbol size in the rotated frame. The symbol's centre therefore lands on
    // the component's centre. For example, a 200x100 component and a 120x40 symbol give a
    // translate to (100,50) and then (-60,-20).
    g2.translate(sz.width / 2.0, sz.height / 2.0)
    g2.rotate(m_AngleRadians)
    g2.translate(-actual.width / 2.0, -actual.height / 2.0)
    r.paint(g2)
  }
}
