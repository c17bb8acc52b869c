/*
 * Turns a logical rectangle into an empty string cell whose presentation style carries its
 * background colour and borders. The style is registered with the document's style manager, and
 * the returned id is set on the cell.
 */
package com.alvator.report2.physical.odf

import com.alvator.arch.XMLUtil

import java.awt.Rectangle
import com.alvator.odf._
import com.alvator.odf.PresentationStyle._
import com.alvator.odf.spreadsheet._

import scala.collection.mutable.ListBuffer

class OdfRectangle(obj: com.alvator.report2.logical.model.Rectangle) 
  extends OdfElement {
  
  val rc = new Rectangle(obj.getLeft, obj.getTop, obj.getWidth, obj.getHeight)
  
  def render(
    sheet: Sheet,
    cxt: OdfRenderContext
  ): Option[Cell] = {
    val pstyles = new ListBuffer[XMLUtil.Attr]
    opt(obj.getBackgroundColor).foreach(obg => {
      pstyles += BackgroundColor(odfColor(obg))
    })
    if (obj.isBorderLeft || obj.isBorderTop || 
      obj.isBorderRight || obj.isBorderBottom) {
      // Integer division by 20, so a width of 30 becomes 1 and any width under 20 becomes 0.
      val  width = obj.getBorderWidth / 20
      val style = odfBorderStyle(obj.getBorderStyle)
      val color = odfColor(obj.getBorderColor)
      if (obj.isBorderLeft) pstyles += BorderLeft(width, style, color)
      if (obj.isBorderTop) pstyles += BorderTop(width, style, color) 
      if (obj.isBorderRight) pstyles += BorderRight(width, style, color)
      if (obj.isBorderBottom) pstyles += BorderBottom(width, style, color)
    }

    val pstyle = PresentationStyle(None, None, pstyles.toList)
    val styleId = cxt.doc.content.styleManager.getStyleId(pstyle)

    Some(new StringCell("", Some(styleId)))
  }

  /**
   * Null, empty or blank text gives None; otherwise the trimmed text.
   */
  def opt(s: String): Option[String] = {
    if (s == null) { None }
    else {
      val test = s.trim
      if (test.length == 0) None else Some(test)
    }
  }
}
