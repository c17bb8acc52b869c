/*
 * Converts a virtual-DOM table into the bytes of a single-sheet XLSX workbook. The root element's
 * element children are read as rows and their element children as cells, each placed by
 * processCell, which steps past columns already claimed by earlier row or column spans and merges
 * spanned regions. fillCell picks header styles from CSS classes and writes either a number,
 * styled from a JSON-encoded MeasureInfo, or the node's concatenated text. Number styles are
 * cached per MeasureInfo in cellStyles so equal formats share one workbook style. getBytes writes
 * and then closes the workbook, so run should be called only once per builder.
 */
package ambience
package dashboard.view.pivot

import java.awt.Color

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom._
import io.circe.generic.auto._
import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel._

import scala.collection.mutable

object XlsxBuilder {
  def apply(v: VNode): Array[Byte] = {
    val builder = new XlsxBuilder
    builder.run(v)
  }

  final case class XlsxCellStyle(hAlign: String, format: String)
}

class XlsxBuilder extends LoggingHelper2 {
  import PivotData._

  val wb:        XSSFWorkbook = new XSSFWorkbook()
  val sheetName: String = "Sheet 1"
  val sheet = new XlsxSheet(wb.createSheet(sheetName))

  val boldFont:   XSSFFont                               = { val f = wb.createFont(); f.setBold(true); f }
  val cellStyles: mutable.HashMap[MeasureInfo, XSSFCellStyle] = mutable.HashMap()

  val dataFormats: XSSFDataFormat = wb.createDataFormat()
  val colorMap:    IndexedColorMap = wb.getStylesSource.getIndexedColors
  val HeaderColor = new XSSFColor(new Color(196, 206, 219), colorMap)
  /**
   * Column and row header styles are built with identical settings but kept as separate style
   * objects.
   */
  val ColumnHeaderStyle: XSSFCellStyle = {
    val cs = wb.createCellStyle()
    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    cs.setFillForegroundColor(HeaderColor)
    cs.setAlignment(HorizontalAlignment.CENTER)
    cs.setVerticalAlignment(VerticalAlignment.CENTER)
    cs
  }
  val RowHeaderStyle: XSSFCellStyle = {
    val cs = wb.createCellStyle()
    cs.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    cs.setFillForegroundColor(HeaderColor)
    cs.setAlignment(HorizontalAlignment.CENTER)
    cs.setVerticalAlignment(VerticalAlignment.CENTER)
    cs
  }
  val RightAlignedStyle: XSSFCellStyle = {
    val cs = wb.createCellStyle()
    cs.setAlignment(HorizontalAlignment.RIGHT)
    cs
  }

  def run(v: VNode): Array[Byte] = {
    v match {
      case t: VElement =>
        t.children.collect {
          case w: VElement => w
        }.zipWithIndex
          // rows
          .foreach {
            case (tr, rowIdx) => processRow(tr, rowIdx)
          }

        // Runs after every row is filled so column widths reflect all content; a root that is not
        // an element still yields an empty workbook.
        sheet.autoSize()
      case _ =>
    }

    getBytes()
  }

  def processRow(tr: VElement, rowIdx: Int): Unit = {
    val row: XlsxRow = sheet.getRow(rowIdx)

    tr.children.collect {
      case w: VElement => w
    }.foldLeft(0) {
      // cells
      (colIdx, e) => processCell(rowIdx, colIdx, row, e)
    }
  }

  def processCell(rowIdx: Int, colIdx: Int, row: XlsxRow, e: VElement): Int = {
    // A missing or non-integer span attribute falls back to 1.
    val colspan = e.attributes.get(AttrKey("colspan")).flatMap(_.toIntOption).getOrElse(1)
    val rowspan = e.attributes.get(AttrKey("rowspan")).flatMap(_.toIntOption).getOrElse(1)

    var skip = 0
    // Cells reserved by a rowspan from a row above are stepped over: if row 0 has rowspan=2 at
    // column 0, row 1's first cell arriving at column 0 gets skip 1 and lands in column 1.
    while (row.hasCell(colIdx + skip))
      skip += 1

    val newColIdx = colIdx + skip
    fillCell(row.addCell(newColIdx), e)

    // Reserving every spanned cell, including those in later rows, is what lets the skip loop
    // above see them.
    for (i <- 1 until colspan)
      row.addCell(newColIdx + i)
    for (i <- 1 until rowspan) {
      val r = sheet.getRow(rowIdx + i)
      for (j <- 0 until colspan)
        r.addCell(newColIdx + j)
    }

    // if there is a span then merge cells
    if (colspan > 1 || rowspan > 1)
      // Bounds are inclusive: rowspan 2 and colspan 3 at row 0, column 1 merge rows 0–1 and
      // columns 1–3.
      sheet.mergeCells(rowIdx, rowIdx + rowspan - 1, newColIdx, newColIdx + colspan - 1)

    // The returned index feeds the foldLeft in processRow as the start for the next cell.
    newColIdx + colspan
  }

  def fillCell(cell: XSSFCell, e: VElement): Unit = {
    val classes: Set[String] = e.attributes
      .getOrElse(AttrKey("class"), "")
      .split(" ")
      .map(_.trim)
      .filter(_.nonEmpty)
      .toSet

    if (classes contains "elx-cube-ch")
      cell.setCellStyle(ColumnHeaderStyle)
    else if (classes contains "elx-cube-rh")
      cell.setCellStyle(RowHeaderStyle)

    // A numeric data-value replaces any header style set above with a number style; an undecodable
    // elx-format falls back to right alignment.
    e.attributes.get(AttrKey("data-value")).flatMap(s => s.toDoubleOption) match {
      case Some(value) =>
        cell.setCellValue(value)
        e.attributes.get(AttrKey("elx-format")).flatMap(s => io.circe.parser.decode[MeasureInfo](s).toOption) match {
          case Some(format) => cell.setCellStyle(lookupFormat(format))
          case _            => cell.setCellStyle(RightAlignedStyle)
        }

      case _ =>
        val content = text(new StringBuilder)(e).toString
        cell.setCellValue(content)
    }
  }

  def lookupFormat(format: MeasureInfo): XSSFCellStyle =
    // The builder runs once per distinct MeasureInfo; later hits reuse the stored style.
    cellStyles.getOrElseUpdate(format, {
      buildFormat(format)
    })

  def buildFormat(format: MeasureInfo): XSSFCellStyle = {
    val style = wb.createCellStyle()
    style.setVerticalAlignment(VerticalAlignment.CENTER)
    // any other alignment keeps the style's default
    format.alignment match {
      case "center" => style.setAlignment(HorizontalAlignment.CENTER)
      case "left"   => style.setAlignment(HorizontalAlignment.LEFT)
      case "right"  => style.setAlignment(HorizontalAlignment.RIGHT)
      case _        =>
    }

    // can't format if we have a suffix or exponent format
    if (format.suffix.trim.isEmpty && noExponentFormat(format.exponentformat))
      XlsxCellFormat(dataFormats, format.format)(style)

    style
  }

  def noExponentFormat(s: String): Boolean =
    s == "" || s == "none"

  /**
   * "cell-right" wins over "cell-center"; with neither class the result is LEFT.
   */
  def hAlign(classes: Set[String]): HorizontalAlignment =
    if (classes contains "cell-right") {
      HorizontalAlignment.RIGHT
    } else if (classes contains "cell-center") {
      HorizontalAlignment.CENTER
    } else {
      HorizontalAlignment.LEFT
    }

  /**
   * Appends text nodes depth-first with no separators, so sibling texts "1" and "2" become "12".
   */
  def text(sb: StringBuilder)(n: VNode): StringBuilder = n match {
    case e: VElement =>
      e.children.foldLeft(sb)((acc, n) => text(acc)(n))
    case t: VText => sb.append(t.text)
    case _        => sb
  }

  def getBytes(): Array[Byte] = {
    val baos = new java.io.ByteArrayOutputStream()
    wb.write(baos)
    wb.close()
    baos.toByteArray
  }
}
