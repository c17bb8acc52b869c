/*
 * Encodes the image as PNG bytes and adds it to the sheet as a picture shape at its rectangle; it
 * yields no cell.
 */
package com.alvator.report2.physical.odf

import com.alvator.odf._
import com.alvator.odf.spreadsheet._

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io._

import javax.imageio.ImageIO

class OdfImage(
  val image: BufferedImage,
  inrc: Rectangle
) extends OdfElement {
  /**
   * A copy, so later changes to the caller's rectangle don't move the picture.
   */
  val rc = new Rectangle(inrc)

  def render(
    sheet: Sheet,
    cxt: OdfRenderContext
  ): Option[Cell] = {
    
    val mimeType = "image/png"

    val baos = new ByteArrayOutputStream
    ImageIO.write(image, "PNG", baos)

    sheet.shapes += new Picture(
      cxt.doc,
      rc,
      mimeType,
      baos.toByteArray
    )

    None
  }
}
