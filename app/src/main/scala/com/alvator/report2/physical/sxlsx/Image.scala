/*
 * Renders an optional picture into a rectangular block of cells. setImage stores the picture, and
 * render does nothing until one is set. When a picture is present, render maps the element's left,
 * top, right and bottom edges to column and row indices through the sheet. It then encodes the
 * picture as PNG bytes, registers them with the workbook and anchors the result on the sheet's
 * drawing between those cells.
 */
package com.alvator.report2.physical.sxlsx

/**
  * Represents an addressable Image on an Excel spreadsheet
  */

import java.io.ByteArrayOutputStream

import javax.imageio.ImageIO

import java.awt.image.BufferedImage

import com.alvator.arch.LoggingHelper2
import org.apache.poi.ss.usermodel.{ClientAnchor, Workbook}

class Image(rcLeft: Int, rcTop: Int, rcWidth: Int, rcHeight: Int)
  extends Element(rcLeft, rcTop, rcWidth, rcHeight) with LoggingHelper2 {

  private var optImage: Option[BufferedImage] = None

  def setImage(img: BufferedImage): Unit =
    // Option turns a null image into None, so render then draws nothing.
    optImage = Option(img)

  override def render(gen: SXLSXGenerator): Unit =
    optImage.foreach { img =>
      val colNo1 = sheet.getColumnIdx(left)
      val rowNo1 = sheet.getRowIdx(top)

      val colNo2 = sheet.getColumnIdx(right)
      val rowNo2 = sheet.getRowIdx(bottom)

      val createHelper = gen.workbook.getCreationHelper
      val anchor = createHelper.createClientAnchor

      val baos = new ByteArrayOutputStream
      ImageIO.write(img, "PNG", baos)
      val picIdx = gen.workbook.addPicture(baos.toByteArray, Workbook.PICTURE_TYPE_PNG)

      // Zero offsets place both anchor corners exactly on cell boundaries, so the picture spans
      // whole cells.
      anchor.setDx1(0)
      anchor.setDy1(0)

      anchor.setDx2(0)
      anchor.setDy2(0)

      anchor.setCol1(colNo1)
      anchor.setRow1(rowNo1)

      anchor.setCol2(colNo2)
      anchor.setRow2(rowNo2)

      log.info(s"Adding image (col=$colNo1,row=$rowNo1,col=$colNo2,row=$rowNo2)")
      anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE)
      sheet.drawing.createPicture(anchor, picIdx)
     }

}
