/*
 * Reads the page tree held by the export context and builds a SheetTable from it. Each child
 * element of the root node becomes a Row, which carries its CSS class, the row styles for that
 * class, and its cell contents. Each cell's type comes from its column position. Whether a cell is
 * treated as a column header is decided once for the whole row. Group cell properties come before
 * field cell properties in AllCellProperties.
 */
package ambience.adhocreport.`export`.xlsx.builder.block

import ambience.adhocreport.Model.DimGroup
import ambience.adhocreport.`export`.Style
import ambience.adhocreport.`export`.xlsx.RowExtract.{BaseCellContent, Properties, Row}
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.{CellProperties, XlsxContext}
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor.SheetTable
import com.alvator.vdom.{VElement, VNode}

class BlockExtractor(xContext: XlsxContext) extends BaseExtractor {
  /**
   * Lazy, so it is read on first use, which happens while the strict vals below are built at
   * construction.
   */
  protected lazy val ExportCxt = xContext.exportCxt

  override val AllCellProperties: List[CellProperties] = {
    ExportCxt.groups.map(extractGroupCellProp) ++ ExportCxt.fields.map(extractFieldCellProp)
  }

  /**
   * Built eagerly, so constructing the extractor walks the whole tree at once.
   */
  val sheetTable: SheetTable = {
    val rxRows = childrenVElem(xContext.vNode).map(buildRow)
    SheetTable(rxRows)
  }

  override protected def buildRow(row: VElement): Row = {
    val className = getCssClassName(row)
    val lsCellContent = getCellContents(row)
    val rowProperties = Properties(className, rowStyles(className))
    Row(rowProperties, lsCellContent)
  }

  protected override def getCellContents(rowNode: VNode): List[BaseCellContent] = {
    // Worked out once for each row and then passed to every cell of that row.
    val isColumnHeader = isReportColumnHeader(rowNode)
    childrenVElem(rowNode).zipWithIndex.map { case (cell, idx) =>
      val cellType = getCellType(idx)
      getCellContent(cell, cellType, isColumnHeader)
    }
  }

  private def showingHeaderFooterCls: List[(String, Boolean)] = ExportCxt.groups.zipWithIndex flatMap {
    case (DimGroup(_, _, prop), idx) =>
      showClsLvl(Style.groupHeaderClassName, 0, show = false, 0) ::
        showClsLvl(Style.groupHeaderClassName, idx, prop.showHeader) ::
        showClsLvl(Style.groupFooterClassName, idx, prop.showFooter) :: Nil
  }

  private def showingAllHeaderFootersCls: List[(String, Boolean)] = {
    val tp = ExportCxt.tableProperties
    val showAllHeader = (Style.allHeaderClassName, tp.allHeader.show)
    val showAllFooter = (Style.allFooterClassName, tp.allFooter.show)
    List(showAllHeader, showAllFooter)
  }

}
