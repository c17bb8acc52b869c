/*
 * Turns report records (RowRec) into HTML table rows for the left-aligned layout: a title, column
 * headers, group headers, group footers, data rows, and the rows above and below the whole report.
 * It sets only the text, column spans, alignment and CSS classes, and builds each cell and row
 * through LayoutHelper's buildCell, buildTR and buildHF. Column labels use the adhoc field's
 * display name when the context has one, and minimum widths come from the context's long contents.
 * Group header, group footer, data and all-level field rows are tagged with the record's row index
 * through setIdxAttr.
 */
package ambience.adhocreport.report.render.html.alignleft

import ambience.adhocreport.Model.DimFieldBase
import ambience.adhocreport.report.ReportUtil.extractString
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.LayoutHelper
import ambience.adhocreport.report.render.html.LayoutHelper.ColumnHeader
import ambience.adhocreport.report.render.html.ReportBuilder.setIdxAttr
import ambience.adhocreport.report.render.html.rowrec.{RecCell, RowRec}
import ambience.adhocreport.report.render.html.rowrec.RecCell.BlankCell
import ambience.adhocreport.report.stream.RowType
import com.alvator.vdom.mutable.VElement

object AlignLeftLayout extends LayoutHelper {

  val LeftAlign = "left"

  /**
   * With a colspan the single title cell spans that many columns; without one it stays a plain
   * one-column cell.
   */
  override def buildTitle(text: String, colspan:Option[Int] = None) = {
    val titleCell = colspan match {
      case Some(v) =>
        buildCell(text).attr("colspan", v.toString())
      case None => buildCell(text)
    }
    buildTR(titleCell).addClass("report-title")
  }

  def createHeaderColumn(cxt: RenderContext) = {
    buildColumnHeader(cxt.fields, cxt)
  }

  private def buildFirstRow(cellText: String, cls: String, fieldLength: Int) = {
    val firstCell = buildCell(cellText, "center")
      .attr("colspan", fieldLength.toString)
    buildTR(firstCell).addClass(cls)
  }

  /**
   * Only when both groups and fields are empty does it fall back to a fixed "All" row plus a
   * footer; any other mix goes through the title, header and field-row path.
   */
  def toAllHeaderOrAllFooter(rowRec: RowRec, renderCxt: RenderContext) = {
    (renderCxt.groups, renderCxt.fields) match {
      case (Nil, Nil) => defEmptyGroupAndField(rowRec, renderCxt)
      case _ => toAllHeaderOrAllFooter2(rowRec, renderCxt)
    }
  } 

  private def toAllHeaderOrAllFooter2(rowRec: RowRec, renderCxt: RenderContext) = {
    val allHeaderFooterTitleRow = buildAllHeaderFooterTitleRow(rowRec, renderCxt)
    val columnHeader = createHeaderColumn(renderCxt).addClass("all-header")
    val fieldRow = setIdxAttr(buildFieldRow(rowRec), rowRec.rowIdx)

    // True when no field cell holds a non-empty value, including when there are no field cells.
    // Then only the title rows are returned, which is Nil if the name is also empty.
    val isCellValuesEmpty = !rowRec.fieldCells.map(_.value).exists(_ !="")
    if(isCellValuesEmpty){
      allHeaderFooterTitleRow
    }else{
      allHeaderFooterTitleRow ++ List(columnHeader, fieldRow)
    }
  }

  private def defEmptyGroupAndField(rowRec: RowRec, renderCxt: RenderContext) = {
    val firstRow = buildFirstRow("All", "report-column-header", renderCxt.fields.length)
    // Here fields is empty, so totalColumns is 0 and the footer gets no blank padding.
    val footer = buildFooter(Nil, rowRec.fieldCells, rowRec.level, renderCxt.fields.length)
    List(firstRow, footer)
  }

  private def buildFieldRow(rowRec: RowRec) = {
    val clsHeaderInfo = getAllHFCss(rowRec.rType, rowRec.level) + " align-left-info"
    val fieldCells = rowRec.fieldCells.map( cell => buildCell(cell))
    buildTR(fieldCells: _*).addClass(clsHeaderInfo)
  }

  private def buildAllHeaderFooterTitleRow(rowRec: RowRec, renderCxt: RenderContext) = {
    val clsHeaderTitle = getAllHFCss(RowType.AllHeader, rowRec.level) + " align-left-title"
    val tableProperties = renderCxt.tableProperties
    // Every row type other than AllHeader takes the footer's name.
    val name = rowRec.rType match {
      case RowType.AllHeader => tableProperties.allHeader.name
      case _ => tableProperties.allFooter.name
    }
    // An empty name gives Nil, so the caller's ++ adds no title row.
    if (!name.isEmpty) {
      val element = buildFirstRow(name, clsHeaderTitle, renderCxt.fields.length)
      List(element)
    }else{
      Nil
    }
  }

  /**
   * Unlike the private variant, this emits the row even when the footer name is empty.
   */
  def buildAllFooterTitleRow(rowRec: RowRec, renderCxt: RenderContext) = {
    val clsHeaderTitle = getAllHFCss(RowType.AllHeader, rowRec.level) + "  align-left-title"
    val name = renderCxt.tableProperties.allFooter.name
    val element = buildFirstRow(name, clsHeaderTitle, renderCxt.fields.length)
    List(element)
  }

  def toHeader(rec: RowRec, renderCxt: RenderContext) = {

    // The group is chosen by path depth: a path of length 2 uses groups(1). An empty path asks for
    // index -1, which lift turns into None, so the category is "".
    val groupCategory = renderCxt.groups.lift(rec.path.length - 1) .map(_.name.value).getOrElse("")
    // A one-value path uses that value, and a longer path uses its last value: values (A, B, C)
    // give C.
    val groupName = rec.path.values match {
      case head :: Nil => extractString(head)
      case head :: tail => tail.lastOption.map(extractString).getOrElse("")
      case _ => ""
    }
    val text = s"$groupCategory : $groupName"
    val cell = buildCell(text, LeftAlign)
      .attr("colspan", renderCxt.fields.length.toString)
    val row = buildTR(cell)
      .addClass(s"report-group-header level-${rec.level}")
    setIdxAttr(row, rec.rowIdx)
  }

  def toFooter(rec: RowRec, totalColumns: Int) = {
    setIdxAttr(
      buildFooter(Nil, rec.fieldCells, rec.level, totalColumns),
      rec.rowIdx
    )
  }

  def toRow(rec: RowRec) = {
    // A record with no field cells still gets one blank cell, so the row is never an empty tr.
    val fields = if (rec.fieldCells.nonEmpty) {
      rec.fieldCells
    } else {
      List(RecCell("", "", ""))
    }
    val row = buildRow(fields).addClass(rowStripeClass(rec.isStripe))
    setIdxAttr(row, rec.rowIdx)
  }

  override def buildColumnHeader(dimBase: List[DimFieldBase], renderCxt: RenderContext) = {
    val columnHeaders  = dimBase.map( toColumnHeader(renderCxt) )
    val columnCells = columnHeaders map( col => {
      // The first long-content entry whose field name equals the label sets the minimum width;
      // with no match, no minimum width is passed.
      val widthOpt = renderCxt.longContents.find(w => {
        w.fieldName.value == col.label
      }).map(_.width)
      buildCell(col.label, col.align, minWidthOpt = widthOpt)
    })
    buildTR(columnCells: _*).addClass("report-column-header")
  }

  def toColumnHeader(renderCxt: RenderContext)(field: DimFieldBase): ColumnHeader = {
    val adhocOpt =  renderCxt.getAdhocField(field.name)
    val align = field.columnProperties.alignment
    // When the context has no adhoc field for this name, the raw field name becomes the label.
    val prettyName = adhocOpt.map(_.prettyName).getOrElse(field.name)
    ColumnHeader(prettyName, align)
  }

  override def buildRow(fieldCells: List[RecCell], padding: Int = 0) = {
    val cells = fieldCells map buildCell
    buildTR(cells: _*)
  }

  def buildFooter(groupCells: List[RecCell], fieldCells: List[RecCell], level: Int, totalColumns: Int) = {
    // pad the footer with blank cells up to totalColumns, styled like the first field cell
    val lessCells = totalColumns - fieldCells.length
    val emptyCells = if (lessCells > 0) {
      fieldCells.headOption match {
        case Some(value) =>
          List.fill(lessCells)(BlankCell).map(_.copy(cellProperties = value.cellProperties))
        case None =>
          List.fill(lessCells)(BlankCell)
      }
    }else{
      Nil
    }

    buildHF(groupCells, fieldCells ++ emptyCells)
      .addClass("report-group-footer")
  }
}
