/*
 * Places an optional bitmap on the sheet as a PNG picture stretched from the element's top-left
 * cell to its bottom-right cell. render does nothing until setImage supplies an image.
 */
package com.alvator.report2.physical.xlsx

import java.awt.image._
import java.io._

import javax.imageio._

import org.apache.poi.ss.usermodel._

import com.alvator.arch.LoggingHelper2

class Image(rcLeft : Int, 
            rcTop : Int, 
            rcWidth : Int, 
            rcHeight : Int) extends Element(rcLeft, rcTop, rcWidth, rcHeight) with LoggingHelper2 {
  private var optImage : Option[BufferedImage] = None
  
  def setImage(img : BufferedImage) : Unit = {
    // Option turns a null image into None, so render skips it.
    optImage = Option(img)
  }

  override def render(gen : XLSXGenerator) : Unit = {
    optImage foreach(img => {
      val colNo1 = sheet.getColumnIdx(left)
      val rowNo1 = sheet.getRowIdx(top)
      val colNo2 = sheet.getColumnIdx(right)
      val rowNo2 = sheet.getRowIdx(bottom)

      val createHelper = gen.workbook.getCreationHelper()
      
      val anchor = createHelper.createClientAnchor()

      // Each render re-encodes the image and adds another picture to the workbook.
      val baos = new ByteArrayOutputStream()
      ImageIO.write(img, "PNG", baos)
      val picIdx =  gen.workbook.addPicture(baos.toByteArray(), Workbook.PICTURE_TYPE_PNG)
      
      // Zero offsets pin both corners to cell boundaries, so the picture covers whole cells
      // exactly.
      anchor.setDx1(0)
      anchor.setDy1(0)
      anchor.setDx2(0)
      anchor.setDy2(0)
      anchor.setCol1(colNo1)
      anchor.setRow1(rowNo1)
      anchor.setCol2(colNo2)
      anchor.setRow2(rowNo2)
      anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE)
      sheet.drawing.createPicture(anchor, picIdx)
    })
  }
  
}
