/*
 * Turns RowRec records into VElement table rows: data rows, group headers and footers, the column
 * header, and the All header or footer row. Row and cell helpers from LayoutHelper build the
 * markup, while this object picks which cells go in and tags headers and footers with the record's
 * row index through ReportBuilder.setIdxAttr. How the All row is shaped depends on whether the
 * render context has groups, fields, both or neither.
 */
package ambience.adhocreport.report.render.html.block

import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.rowrec.RecCell
import ambience.adhocreport.report.render.html.{LayoutHelper, ReportBuilder}
import ambience.adhocreport.report.stream.RowType
import com.alvator.vdom.mutable.VElement
import ambience.adhocreport.report.render.html.rowrec.RowRec

/** Builds a row of tabular layout.
  */
object BlockLayout extends LayoutHelper {

  /**
   * The first row puts group cells before field cells and always takes the striped class; every
   * later row shows only field cells, passes the path length, and takes its stripe from
   * rec.isStripe.
   */
  def toRow(rec: RowRec, isFirst: Boolean = false): VElement =
    if (isFirst)
      buildRow(rec.groupCells ++ rec.fieldCells).addClass(rowStripeClass(true))
    else
      buildRow(rec.fieldCells, rec.path.length).addClass(rowStripeClass(rec.isStripe))

  def buildColumnHeader(context: RenderContext): VElement = {
    val columnHeader     = context.groups ++ context.fields
    buildColumnHeader(columnHeader, context)
  }

  def toHeader(rec: RowRec): VElement =
    ReportBuilder.setIdxAttr(buildHeader(rec.groupCells, rec.fieldCells, rec.level), rec.rowIdx)

  def toFooters(rec: RowRec): List[VElement] =
    ReportBuilder.setIdxAttr(buildFooter(rec.groupCells, rec.fieldCells, rec.level), rec.rowIdx) :: Nil

  // Following produces All Header or All Footer of HTML Page
  def toAllHeaderOrAllFooters(rec: RowRec, renderCxt: RenderContext): List[VElement] = {
    import renderCxt._
    (groups, fields) match {
      // With no groups and no fields, a single row holds an "All" header cell followed by the
      // footer built from the record's field cells.
      case (Nil, Nil) =>
        buildEmptyAllHeaderOrAllFooters(rec)
      // Fields without groups produce no All row.
      case (Nil, _) => Nil
      case _        => buildAllHF(rec, renderCxt) :: Nil
    }
  }

  private def buildEmptyAllHeaderOrAllFooters(rec: RowRec):List[VElement] = {
    val all  = RecCell("All", "", "")
    val elems  = buildHeader(Nil, all :: Nil, rec.level) ::
                  buildFooter(Nil, rec.fieldCells, rec.level)::
                  Nil
    buildTR(elems: _*) :: Nil
  }

  private def buildAllHF(rec: RowRec, renderCxt: RenderContext): VElement = {
    val cells  = buildAllHFCells(rec, renderCxt)
    val allHFCss = getAllHFCss(rec.rType, rec.level)
    buildTR(cells: _*).addClass(allHFCss)
  }

  private def buildAllHFCells(rec: RowRec, renderCxt: RenderContext): List[VElement] = {
    // the first group column holds the All label, the remaining group columns are blank
    val padding = renderCxt.groups.length - 1
    // The label cell takes the first group column's alignment, or an empty string when there are
    // no groups.
    val firstCellAlign = renderCxt.groups
      .headOption
      .map(_.columnProperties.alignment)
      .getOrElse("")
    // The label is the allHeader name for an AllHeader record and the allFooter name for any other
    // row type.
    val allHFElem   = buildCell(
      if (rec.rType == RowType.AllHeader)
        renderCxt.tableProperties.allHeader.name
      else
        renderCxt.tableProperties.allFooter.name,
      firstCellAlign)
    allHFElem :: buildAllHFFieldCells(rec.fieldCells, padding)
  }

  private def buildAllHFFieldCells(fields: List[RecCell], padding: Int): List[VElement] = {
    val blankCells = buildBlankCells(padding)
    val fnCells    = fields.map(f => buildCell(f.value, f.align))
    blankCells ++ fnCells
  }

}
