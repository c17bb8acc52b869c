/*
 * Embeds one image into an XLSX sheet cell. The image text becomes bytes: it is decoded from a
 * base64 data URI or fetched from an http/https URL, and falls back to a placeholder file. The
 * display size comes from the column's decoded cell properties or from the decoded image itself.
 * setImageCell runs the steps in order: bytes, then size, then the picture anchored at the cell's
 * offset, then the column width and row height resized to fit the image plus padding.
 */
package ambience.adhocreport.`export`.xlsx.builder.util

import java.io.{ByteArrayInputStream, File, IOException}
import java.net.URL
import java.util.Base64

import javax.imageio.ImageIO

import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.util.Units
import org.apache.poi.xssf.usermodel.{XSSFClientAnchor, XSSFSheet, XSSFWorkbook}

import com.alvator.arch.{ARM, enrichFile, LoggingHelper2}

import ambience.adhocreport.Model.CellProperties
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder.CellWithImage

object XlsxImageUtil extends LoggingHelper2 {

  final case class Context(
      cellImg: CellWithImage,
      exportCxt: ExportXlsx.Context,
      sheet: XSSFSheet,
      wb: XSSFWorkbook
  )

  def setImageCell(cxt: Context): Unit = {
    val bytes    = imageDataToByte(cxt.cellImg.imageData)
    val cellProp = getCellImageProp(bytes, cxt)

    cratePicture(bytes, cellProp, cxt)
    setColumnWidth(cellProp, cxt)
    setRowHeight(cellProp, cxt)
  }

  private def cratePicture(
      bytes: Array[Byte],
      cellProp: CellProperties.Properties,
      cxt: Context
  ): Unit = {
    val drawing = cxt.sheet.createDrawingPatriarch()
    val anchor  = prepareAnchor(cellProp, cxt)

    // A leading 0xFF 0xD8 marks JPEG. Any other content, including an empty array, is registered
    // as PNG.
    val isJpeg   = bytes.length > 1 && bytes(0) == 0xFF.toByte && bytes(1) == 0xD8.toByte
    val picType  = if (isJpeg) Workbook.PICTURE_TYPE_JPEG else Workbook.PICTURE_TYPE_PNG
    val imageIdx = cxt.wb.addPicture(bytes, picType)
    drawing.createPicture(anchor, imageIdx)
  }

  private def prepareAnchor(
      cellProp: CellProperties.Properties,
      cxt: Context
  ): XSSFClientAnchor = {
    // Pad to align image in the cell
    val padLeft  = cellProp.paddingLeft
    // The x offset is in pixels. For column 2 with two 64 px columns before it and paddingLeft 5,
    // it is 5 + 128 = 133.
    val xPos     = padLeft + getXPos(cxt)
    val padTop   = cellProp.paddingTop
    // The y offset is paddingTop plus the heights of the preceding rows, which getYPos reads in
    // points.
    val yPos     = padTop + getYPos(cxt)
    buildAnchor(cxt.wb, xPos, yPos, cellProp)
  }

  // Sum of the widths of the preceding columns, in pixels
  def getXPos(cxt: Context): Double = {
    (0 until cxt.cellImg.cellPos.col)
      .map(x => cxt.sheet.getColumnWidthInPixels(x))
      .sum
  }

  // Sum of the heights of the preceding rows, in points
  def getYPos(cxt: Context): Double = {
    (0 until cxt.cellImg.cellPos.row)
      .map(x => cxt.sheet.getRow(x))
      .map(_.getHeightInPoints)
      .sum
  }

  // Takes position of the image and anchors image to the cell. Position varies in regards of the padding and margin of the cell
  private def buildAnchor(
      wb: XSSFWorkbook,
      xPosPx: Double,
      yPosPt: Double,
      cellProp: CellProperties.Properties
  ): XSSFClientAnchor = {
    val anchor = wb.getCreationHelper.createClientAnchor()

    val width = getX2Pos(xPosPx, cellProp.width)

    // The start X is converted pixels to points to EMU. The Y values are already points, so they
    // go straight to EMU.
    anchor.setDx1(Units.toEMU(Units.pixelToPoints(xPosPx))) // Starting point X
    anchor.setDx2(width) // Ending point X
    anchor.setDy1(Units.toEMU(yPosPt)) // Starting point Y
    anchor.setDy2(Units.toEMU(yPosPt + cellProp.height)) // Ending point Y
    anchor
  }

  // It always translates pixels to EMU
  def getX2Pos(xPosPx: Double, imgWidth: Double): Int = {
    // The end is measured from the same origin as the start. For x 133 px and width 100 px, 233 px
    // is 174.75 pt, which is 2219325 EMU.
    val width = Units.toEMU(Units.pixelToPoints(xPosPx + imgWidth)).toLong
    Math.toIntExact(width)
  }

  // Column width is 1/256 of the EMU unit. Cell's margin, padding should be included. It should be translated to points, then to EMU and divide by 256
  private def setColumnWidth(
      cellProp: CellProperties.Properties,
      cxt: Context
  ): Unit = {
    val widthPx     = cellProp.width + cellProp.paddingLeft + cellProp.paddingRight
    val widthPt     = Units.pixelToPoints(widthPx)
    // For width 100 and padding 5+5: 110 px is 82.5 pt, which is 1047750 EMU. Dividing by 256 and
    // multiplying by 0.98 gives 4010.91, which rounds to 4011.
    val widthColumn = Math.rint(Units.toEMU(widthPt) / 256.0 * 0.98)
    cxt.sheet.setColumnWidth(cxt.cellImg.cellPos.col, widthColumn.toInt)
  }

  private def setRowHeight(
      cellProp: CellProperties.Properties,
      cxt: Context
  ): Unit = {
    val height   = cellProp.paddingTop + cellProp.height + cellProp.paddingBottom
    // Pixels times 15 equals points times 20, the twentieths of a point that setHeight takes. For
    // example, 60 pt is 80 px, which gives 1200.
    val heightTp = Units.pointsToPixel(height) * 15
    cxt.sheet.getRow(cxt.cellImg.cellPos.row).setHeight(heightTp.toShort)
  }

  private def getCellImageProp(
      bytes: Array[Byte],
      cxt: Context
  ): CellProperties.Properties = {
    def withSize(props: CellProperties.Properties, size: (Double, Double)): CellProperties.Properties =
      props.copy(width = size._1, height = size._2)

    val cellProp = getCellProp(cxt)
    // A column with decoded properties keeps its padding and gets a size resolved from them.
    // Otherwise the default properties get the image's natural pixel size.
    cellProp match {
      case Some(prop) =>
        withSize(prop.properties, getImageSize(bytes, prop.properties))
      case None =>
        withSize(CellProperties.Properties(), getActualBinaryImageDim(bytes))
    }
  }

  private def getCellProp(cxt: Context): Option[CellProperties] = {
    // the index is reduced by the number of groups
    val idx = cxt.cellImg.cellPos.col - cxt.exportCxt.groups.length
    // lift yields None for a negative or out-of-range index, so group columns fall back to
    // defaults. So does a field whose properties fail to decode.
    cxt.exportCxt.fields
      .lift(idx)
      .flatMap(dim =>
        dim.cellProperties
          .as[CellProperties](CellProperties.decoder)
          .toOption
      )
  }

  private def getImageSize(
      bytes: Array[Byte],
      prop: CellProperties.Properties
  ): (Double, Double) =
    (prop.width, prop.height) match {
      // A zero width or height counts as unset. A single unset side is derived from the image's
      // aspect ratio.
      case (0.0, 0.0)   => getActualBinaryImageDim(bytes)
      case (width, 0.0) => sizeNoHeight(width, bytes)
      case (0.0, h)     => sizeNoWidth(h, bytes)
      case size         => size
    }

  private def sizeNoHeight(
      width: Double,
      bytes: Array[Byte]
  ): (Double, Double) = {
    val imgSize = getActualBinaryImageDim(bytes)
    // For example, width 200 on a 400x300 image gives height 150.
    val height  = (width * imgSize._2) / imgSize._1
    (width, height)
  }

  private def sizeNoWidth(
      height: Double,
      bytes: Array[Byte]
  ): (Double, Double) = {
    val imgSize = getActualBinaryImageDim(bytes)
    val width   = (height * imgSize._1) / imgSize._2
    (width, height)
  }

  private def getActualBinaryImageDim(bytes: Array[Byte]): (Double, Double) = {
    // ImageIO.read returns null for formats it cannot decode, which yields (0.0, 0.0).
    Option(ImageIO.read(new ByteArrayInputStream(bytes)))
      .map(buf => (buf.getWidth.toDouble, buf.getHeight.toDouble))
      .getOrElse((0.0, 0.0))
  }

  private def imageDataToByte(imageData: String): Array[Byte] = {
    def isImageBase64(imageData: String): Boolean =
      // Only text starting with "data:image" and containing "base64" is decoded inline. Anything
      // else is treated as a URL. A None from either path becomes the placeholder image.
      imageData.take(10) == "data:image" && imageData.contains("base64")

    (if (isImageBase64(imageData)) base64Decoder(imageData)
     else imageFromUrl(imageData))
      .getOrElse(noImageAvailable)
  }

  private def base64Decoder(base64Str: String): Option[Array[Byte]] = {
    // Each drop removes text through the next comma. When no comma is left, indexOf gives -1 and
    // drop(0) keeps the string. Invalid base64 makes the decoder throw, so no None is returned.
    val base64 = base64Str.drop(base64Str.indexOf(",") + 1)
    Some(Base64.getDecoder.decode(base64.drop(base64.indexOf(",") + 1)))
  }

  private def imageFromUrl(urlStr: String): Option[Array[Byte]] = {
    try {
      // Create a URL object
      val url = new URL(urlStr)
      // Only http and https are fetched. Other protocols are logged and yield None.
      if (!isWebUrl(url)) {
        log.error(s"Unsupported image URL protocol: ${url.getProtocol}")
        None
      } else {
        Some(ARM.run { arm =>
          // Open a stream from the URL, closed by ARM when the block ends
          val in = arm.manage(url.openStream())
          // Read all bytes from the stream
          in.readAllBytes()
        })
      }
    } catch {
      // A malformed URL throws MalformedURLException, an IOException, so it lands here.
      case ex: IOException =>
        log.error(s"Error: IO exception occurred. ${ex.getMessage}")
        None

      // Any other failure, including non-IOException errors, is logged without detail and yields
      // None.
      case _: Throwable =>
        log.error(s"An unexpected error occurred.")
        None
    }
  }

  private def isWebUrl(url: URL): Boolean = {
    val protocol = url.getProtocol
    protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")
  }

  private def noImageAvailable: Array[Byte] = {
    try {
      // The path is relative to the process working directory.
      val file = new File("./web/adhoc-report/noImageAvailable.jpeg")
      if (file.exists()) {
        file.data
      } else {
        log.error(s"File ${file.getPath} does not exist.")
        // An empty array is still added as a picture, and with no size properties it gets size
        // (0.0, 0.0).
        Array.empty[Byte]
      }
    } catch {
      case ex: Exception =>
        log.error(s"Error loading image: ${ex.getMessage}")
        Array.empty[Byte]
    }
  }
}
