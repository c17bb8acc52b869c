/*
 * Draws a table row by row into a PdfBuilder, tracking a running vertical position (tableHeight)
 * and a running horizontal position within the current row (existingCellWidth). For each row it
 * first checks whether the row still fits, and starts a new page with header and footer text when
 * it does not. It then lays out the row rectangle, its background and any footer border, and
 * finally each cell in column order. The column limit and table width come from the page format's
 * table options.
 */
package ambience.adhocreport.`export`.pdf.table.builder

import ambience.adhocreport.`export`.Style
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.pdf.Pdf.ZeroDim
import ambience.adhocreport.`export`.pdf.PdfBuilder.{BorderStyle, RectData}
import ambience.adhocreport.`export`.pdf.TableStructure._
import ambience.adhocreport.`export`.pdf.table.{HFTextBuilder, RowExtractor, TextCellBuilder}
import ambience.adhocreport.`export`.pdf.PdfBuilder
import com.alvator.json.JsonLens._

class Block(pdfBuilder: PdfBuilder) {

  /**
   * Bottom edge of the last row drawn, measured down from the top. buildRowRect and buildCellRect
   * place the next row below it.
   */
  protected var tableHeight: Dim = ZeroDim
  /**
   * Left edge of the next cell. It grows by each cell's width and must return to zero between
   * rows.
   */
  protected var existingCellWidth: Dim = ZeroDim

  protected val HFBuilder: HFTextBuilder = new HFTextBuilder(pdfBuilder)
  /**
   * When the options carry no integer limitColumn, every cell of a row is drawn.
   */
  protected val limitColumnOpt: Option[Int] = root.limitColumn.int
    .getOption(pdfBuilder.pageFormat.tableOption)
  /**
   * A missing width leaves this at zero, which makes separator lines and row rectangles zero wide.
   */
  protected val tableWidthDim: Dim = root.width.double.getOption(pdfBuilder.pageFormat.tableOption)
    .map(d => Dim(d.toFloat))
    .getOrElse(ZeroDim)

  def build(table: Table): Unit = {
    pdfBuilder.startClip()
    HFBuilder.buildText()
    table.rows.foreach { row =>
      val rex = new RowExtractor(pdfBuilder.expRequest.styleInfo, row)
      // Must run before buildRowRect, because a page break resets tableHeight, which the row
      // rectangle is based on.
      handleNewPage(rex)
      val rowRect = buildRowRect(rex)
      buildRowBackground(row, rex, rowRect)

      val tableWidth = pdfBuilder.bodyWidth - (pdfBuilder.MarginRight + pdfBuilder.MarginLeft)

      val limitColumn = limitColumnOpt getOrElse  (row.cells.length)
      val cells = row.cells.take(limitColumn)

      cells.zipWithIndex.foreach { case (cell, idx) => buildCell(rex)(cell, idx) }
      existingCellWidth = ZeroDim
      tableHeight = rowRect.y
    }
  }

  protected def buildRowBackground(row: Row,
                                   rex: RowExtractor,
                                   rowRect: RectData): Unit = {
    if (rex.getRowColorBg != java.awt.Color.WHITE) {
      pdfBuilder.fillBox(rowRect, rex.getRowColorBg)
    }
    handleSetLine(row, rowRect, rex)
  }

  protected def handleNewPage(rex: RowExtractor): Unit = {
    val checkHeight = tableHeight + rex.getRowHeight
    val isNewPage = pdfBuilder.isNewPage(checkHeight)
    if (isNewPage) {
      createSeparateLine(tableHeight)
      pdfBuilder.buildNewPage()
      pdfBuilder.startClip()
      HFBuilder.buildText()
      // The separator goes at the top margin of the new page, where drawing resumes.
      createSeparateLine(HFTextBuilder.TopOrBottomMargin)
      tableHeight = ZeroDim + HFTextBuilder.TopOrBottomMargin
    }
  }

  protected def createSeparateLine(yPosition: Dim): Unit = {
    val borderStyle = BorderStyle(Dim.pts(0.4f), "solid", new java.awt.Color(234, 242, 250))
    pdfBuilder.setStroke(ZeroDim, yPosition, tableWidthDim, ZeroDim, borderStyle)
  }

  protected def handleSetLine(row: Row,
                              rowRect: RectData,
                              rex: RowExtractor): Unit = {
    val isFooter = row.cls.contains("report-group-footer") || row.cls.contains("report-all-footer")
    if (isFooter) {
      val borderStyle = rex.getBorderTopStyle(Style.BORDER_TOP)
      pdfBuilder.setStroke(rowRect, borderStyle)
    }
  }

  /**
   * Cells must be drawn in column order, since buildCellRect takes x from the width already used.
   * An unrecognised align value draws nothing and only prints a message.
   */
  protected def buildCell(rex: RowExtractor)(cell: Cell, idx: Int):Unit = {
      val cellRect = buildCellRect(rex, idx)
      val textProperty = rex.getTextProperty(idx)
      val cxt = TextCellBuilder.Context(cellText(cell), textProperty, cellRect)
      textProperty.align match {
        case "center" => TextCellBuilder.centerAlign(cxt, pdfBuilder)
        case "right" | "end" => TextCellBuilder.rightAlign(cxt, pdfBuilder)
        case "start" | "left" => TextCellBuilder.leftAlign(cxt, pdfBuilder)
        case unknown => println(s"UNSUPPORTED ALIGN: $unknown")
      }
      existingCellWidth += cellRect.width
  }

  protected def cellText(cell: Cell): String = cell.text match {
    case "&nbsp;" => "" // &nbsp; renders as empty text
    case t => t
  }

  protected def buildCellRect(rex: RowExtractor, idx: Int): RectData = {
    RectData(x = existingCellWidth, y = tableHeight + rex.getCellHeight(idx),
      width = rex.getCellWidth(idx), height = rex.getCellHeight(idx))
  }

  protected def buildRowRect(rex: RowExtractor): RectData = {
    val h = rex.getRowHeight
    RectData(x = ZeroDim, y = tableHeight + h, width = tableWidthDim, height = h)
  }
}
