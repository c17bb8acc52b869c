/*
 * Converts each document in an ETL stream into an XLSX spreadsheet built from the layout stored in
 * that document, and adds the workbook bytes and MIME type to it. The object's build returns a
 * stream transformer that parses each document's layout; if parsing fails, it logs an error
 * through the context instead. For each parsed layout, a new RenderXLSX instance owns one workbook
 * and sheet. Its run method sizes the columns, lays out the bands one below another, and then
 * writes and closes the workbook. Cell styles are cached per instance, so cells with equal
 * alignment and colours share one POI style.
 */
package ambience.layout.etl

import scala.collection.mutable

import monix.eval._
import monix.reactive._
import org.apache.poi.ss.usermodel._
import org.apache.poi.ss.util._
import org.apache.poi.xssf.usermodel._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch._
import ambience.etl._
import ambience.etl.Builder._
import ambience.layout._
import ambience.layout.xlsx._
import ambience.layout.{Cell, CellType, CellUtil}

object RenderXLSX extends Builder with LoggingHelper2 {
  override val stepType = ETLStepType("layout.RenderXLSX")

  /**
   * Column widths are scaled so their total is about this value: factor = PageWidth / totalWidth.
   * For example, lengths 1 and 3 give a factor of 9600 and widths of 9600 and 28800.
   */
  val PageWidth: Double = 800 * 48.0
  /**
   * Row height is heightMultiplier × row length × 10, cut to a Short. For example, a multiplier of
   * 2 and a length of 3 give 60.
   */
  val OverallHeightMultiplier: Int = 10

  /**
   * Key of the style cache. Cells whose four strings are equal reuse one XSSFCellStyle.
   */
  case class StyleInfo(alignment: String, valignment: String, bgColor: String, fgColor: String)

  override def build(cxt: Builder.Context,
                     step: ETLStep): Either[BuildError, Observable[Document] => Observable[Document]] = {
    // The step settings are not read, and this never returns Left.
    Right((from: Observable[Document]) => run(cxt, from))

  }

  def run(cxt: Context, from: Observable[Document]): Observable[Document] = {
    // mapEval renders the documents one at a time, in stream order.
    from.mapEval(doc => buildDocument(cxt, doc))
  }

  def buildDocument(cxt: Context, doc: Document): Task[Document] = {
    LayoutCategory.loadLayout(doc) match {
      case Right(layout) =>
        buildDocument(cxt, doc, layout)
      case Left(err) =>
        cxt.logRecord(doc, LogMessage.Error(s"Can't parse layout: $err"))
    }
  }

  import org.bson.{BsonBinary, BsonString}
  /**
   * A new renderer is needed for each document because getBytes closes its workbook.
   */
  def buildDocument(cxt: Context, doc: Document, layout: Layout): Task[Document] = {
    val renderer = new RenderXLSX(cxt, layout)

    renderer.run.map { bytes =>
      doc.updated(
        "bytes" -> new BsonBinary(bytes),
        "mimeType" -> new BsonString(MimeTypes.XLSX.value)
      )
    }
  }
}

class RenderXLSX(cxt: Builder.Context, layout: Layout) extends LoggingHelper2 {
  import ambience.layout.CellUtil._
  import RenderXLSX._

  val wb = new XSSFWorkbook()

  val sheetName = "Sheet 1"

  val sheet = wb.createSheet(sheetName)
  sheet.setRightToLeft(layout.direction == "rtl")

  /**
   * Lazy, so a drawing patriarch is only created once an image is rendered.
   */
  lazy val drawing: XSSFDrawing = sheet.createDrawingPatriarch()

  val totalWidth = layout.colLengths.map(_.value).sum
  val factor = PageWidth / totalWidth

  val cellStyles = new mutable.HashMap[StyleInfo, XSSFCellStyle]()

  def run: Task[Array[Byte]] = {
    cxt.logT(LogMessage.Debug(s"Rendering ${layout.colLengths.size} columns by ${layout.bands.size} bands")).map { _ =>

      layout.colLengths.zipWithIndex.foreach { case (length, i) =>
        sheet.setColumnWidth(i, (length.value * factor).toInt)
      }

      // The fold carries the next free sheet row. Bands of 3 and 2 rows fill rows 0–2 and then
      // 3–4.
      layout.bands.foldLeft(0) { case (offsetY, band) =>
        renderBand(layout, offsetY, band)
      }

      log.info(s"${cellStyles.size} cell styles created")

      getBytes
    }
  }

  def renderBand(layout: Layout, offsetY: Int, band: Band): Int = {
    import TDGrid._

    // The grid is columns × this band's rows. Positions are indices found by looking up header
    // ids.
    val tdGrid = new TDGrid(layout.colLengths.size, band.rowLengths.size)

    band.cells.foreach { cell =>
      val xFrom = layout.colHeader.indexOf(cell.xFrom)
      val xTo   = layout.colHeader.indexOf(cell.xTo)

      val yFrom = band.rowHeader.indexOf(cell.yFrom)
      val yTo   = band.rowHeader.indexOf(cell.yTo)

      // Spans are inclusive. For example, xFrom at index 2 and xTo at 4 give colSpan 3.
      tdGrid.addCell(xFrom, yFrom, xTo - xFrom + 1, yTo - yFrom + 1, cell)
    }

    band.rowLengths.zipWithIndex.foreach { case (rowLength, bandRowIdx) =>
      val rowIdx = offsetY + bandRowIdx
      val height = band.heightMultiplier * rowLength.value
      getRow(rowIdx).setHeight((height * OverallHeightMultiplier).toInt.toShort)

      val cells = tdGrid.getRow(bandRowIdx)

      // A POI cell is created only for a TopLeft entry. Empty and Hidden slots are left untouched.
      cells.foreach {
        case TopLeft(x, y, colSpan, rowSpan, cell) =>
          val row     = getRow(rowIdx)
          val poiCell = row.createCell(x)

          if (rowSpan > 1 || colSpan > 1) {
            // The range bounds are inclusive. Row 5 with rowSpan 2, and column 1 with colSpan 3,
            // merge rows 5–6 and columns 1–3.
            sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx + rowSpan - 1, x, x + colSpan - 1))
          }

          val cellType = getCellType(cell)

          cellType match {
            case Some(CellType("basic.blank")) =>

            case Some(CellType("basic.field")) =>
              // Field cells show only the field name in brackets, not its data.
              poiCell.setCellValue(s"[${getFieldName(cell)}]")
              setCellStyle(poiCell, cell)

            case Some(CellType("basic.image")) =>
              // If no image is loaded, nothing is drawn. Image cells get no style.
              ImageLoader.loadImage(getImageURL(cell)).foreach { img =>
                renderImage(img, x, offsetY + y, colSpan, rowSpan)
              }
            case Some(CellType("basic.label")) =>
              poiCell.setCellValue(getLabelText(cell))
              setCellStyle(poiCell, cell)

            case Some(CellType("basic.rich")) =>
              val richText = getRichText(cell)
              val richTextString = RichTextToXlsx.fromHtml(wb, richText)

              poiCell.setCellValue(richTextString)
              setCellStyle(poiCell, cell)

            // A missing or unknown type is logged. The cell stays empty, but any merge is kept.
            case _ =>
              log.info(s"No handler for $cellType")
          }

        case Empty =>
        // nop

        case Hidden =>
        // nop

      }
    }

    // The row offset where the next band begins.
    offsetY + band.rowLengths.size
  }

  def setCellStyle(poiCell: XSSFCell, cell: Cell): Unit = {
    // A missing style becomes an empty object, so every property falls back to the defaults below.
    val style = CellUtil.CellStyleLens.getOption(cell.content.json).getOrElse(io.circe.JsonObject())

    val alignment  = fixDirection(style("justify-content").flatMap(_.asString).getOrElse("flex-start"))
    val valignment = style("align-items").flatMap(_.asString).getOrElse("flex-start")
    val bgColor    = style("background-color").flatMap(_.asString).getOrElse("#ffffff")
    val fgColor    = style("color").flatMap(_.asString).getOrElse("#000000")

    val styleInfo = StyleInfo(alignment, valignment, bgColor, fgColor)

    log.info(s"$styleInfo ${cellStyles.contains(styleInfo)}")

    // A style is built only on the first miss for a given key.
    val cellStyle = cellStyles.getOrElseUpdate(styleInfo, RenderUtil.buildStyle(wb, styleInfo))

    poiCell.setCellStyle(cellStyle)
  }

  /**
   * In rtl sheets, flex-start and flex-end are swapped so horizontal alignment follows the
   * mirrored sheet. Other values, such as center, pass through unchanged.
   */
  def fixDirection(alignment: String): String = {
    if (layout.direction != "rtl") {
      alignment
    } else {
      alignment match {
        case "flex-start" =>
          "flex-end"

        case "flex-end" =>
          "flex-start"

        case _ =>
          alignment
      }
    }
  }

  import java.awt.image.BufferedImage
  import java.io.ByteArrayOutputStream

  def renderImage(img: BufferedImage, left: Int, top: Int, width: Int, height: Int): Unit = {
    log.info(s"renderImage $left $top $width $height")
    val colNo1: Int = left
    val rowNo1: Int = top
    // The end column and row are exclusive, with zero offsets. For example, left 1 and width 2
    // cover columns 1 and 2.
    val colNo2: Int = left + width
    val rowNo2: Int = top + height

    val createHelper = wb.getCreationHelper()

    val anchor = createHelper.createClientAnchor()
    val baos = new ByteArrayOutputStream
    // The image is encoded as PNG to match the picture type registered below.
    javax.imageio.ImageIO.write(img, "PNG", baos)
    val picIdx = wb.addPicture(baos.toByteArray(), Workbook.PICTURE_TYPE_PNG)

    anchor.setDx1(0)
    anchor.setDy1(0)
    anchor.setDx2(0)
    anchor.setDy2(0)
    anchor.setCol1(colNo1)
    anchor.setRow1(rowNo1)
    anchor.setCol2(colNo2)
    anchor.setRow2(rowNo2)

    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE)

    drawing.createPicture(anchor, picIdx)
  }

  def getRow(rowIdx: Int): XSSFRow = {
    // An existing row is reused so its height and earlier cells are kept. Calling createRow again
    // would replace it.
    Option(sheet.getRow(rowIdx)).getOrElse(sheet.createRow(rowIdx))
  }

  def getBytes: Array[Byte] = {
    val baos = new java.io.ByteArrayOutputStream()

    wb.write(baos)
    // Closing here leaves this renderer unusable afterwards.
    wb.close()

    baos.toByteArray
  }

}
