/*
 * Reads the report's virtual DOM into row objects for the left-aligned xlsx layout. Cell
 * properties list group columns before field columns. Rows whose class contains "report-row" carry
 * no group cells, so their cell indexes are shifted past the groups; other rows index cells
 * directly. A colspan above 1 turns a cell into a CellContentSpan. All rows are read once, when
 * the extractor is constructed, and exposed as sheetTable.
 */
package ambience.adhocreport.`export`.xlsx.builder.alignleft

import ambience.adhocreport.Model.DimGroup
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor.SheetTable
import ambience.adhocreport.`export`.ExportXlsx.Context
import ambience.adhocreport.`export`.xlsx.RowExtract._
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.{CellProperties, XlsxContext}
import ambience.adhocreport.`export`.Style._
import ambience.adhocreport.CellType
import com.alvator.vdom.{VElement, VNode}

/** Extract information from VDom to prepare for building data */
class AlignLeftExtractor(xContext: XlsxContext) extends BaseExtractor {
  lazy protected val ExportCxt: Context = xContext.exportCxt
  /**
   * Groups come before fields, matching the group-count offset that normal rows add to their cell
   * indexes.
   */
  override val AllCellProperties: List[CellProperties] =
    ExportCxt.groups.map(extractGroupCellProp) ++
      ExportCxt.fields.map(extractFieldCellProp)

  /**
   * Runs at construction, building one row for each child element of the root node.
   */
  private val rxRows = childrenVElem(xContext.vNode).map(buildRow)
  val sheetTable = SheetTable(rxRows)

  override protected def buildRow(row: VElement): BaseRow = {
    val className = getCssClassName(row)
    val cellsContent = getContentsAlignLeft(row,className)
    val rowProperties = Properties(className,rowStyles(className))
    Row(rowProperties, cellsContent)
  }

  private def getContentsAlignLeft(row: VNode, className: String) = {
    // This is a substring test, so any class string that contains "report-row" takes the shifted
    // path.
    if (className.contains("report-row"))
      getCellContentsNormalRow(row)
    else
      getCellContents(row)
  }

  override protected def getCellContents(rowNode: VNode): List[BaseCellContent] = {
    // Unlike the substring test above, this splits the class on whitespace and needs an exact
    // "report-column-header" token.
    val isColumnHeader = getAttr(rowNode,"class").exists(_.split("\\s+").contains("report-column-header"))
    childrenVElem(rowNode).zipWithIndex.map {
      case (cell, idx) =>
        val cellType = getCellType(idx)
        getContent(cell, cellType, isColumnHeader)
    }
  }

  /** This is a normal row, not header/footer. It should start after the last group field */
  private def getCellContentsNormalRow(rowNode: VNode): List[BaseCellContent] = {
    val isColumnHeader = isReportColumnHeader(rowNode)
    val startIdx = xContext.exportCxt.groups.length
    childrenVElem(rowNode).zipWithIndex.map {
      case (cell, idx) =>
        // With two groups, a normal row's first cell (idx 0) uses cell type 2, the first field
        // column.
        val liftIdx = idx + startIdx

        getContent(cell,getCellType(liftIdx),isColumnHeader)
    }

  }

  private def getContent(cell: VElement, cellType: CellType, isColumnHeader: Boolean): BaseCellContent = {
    val cellContent = getCellContent(cell, cellType, isColumnHeader)
    getSpanCount(cell) match {
      case Some(value) =>
        CellContentSpan(cellContent.content,value)
      case None => cellContent
    }
  }

  /**
   * A missing, non-numeric, 0 or 1 colspan gives None. A colspan of 3 gives Some(2), the number of
   * extra columns the cell covers.
   */
  private def getSpanCount(tdElem: VElement): Option[Int] = getAttr(tdElem,"colspan").flatMap ( _.toIntOption) match {
    case Some(value) if value > 1 => Some(value - 1)
    case _ => None
  }

  /** Get information on which css class to show group header/footer **/
  private def showingHeaderFooterCls: List[(String, Boolean)] = ExportCxt.groups.zipWithIndex.flatMap {
    case (DimGroup(_, _, prop), idx) =>
      showClsLvl(groupHeaderClassName, idx, prop.showHeader) ::
        showClsLvl(groupFooterClassName, idx, prop.showFooter) :: Nil
  }

  /** Get information on which css class to show showAllHeader/Footer **/
  private def showingAllHeaderFootersCls: List[(String, Boolean)] = {
    // The all-header flag drives two classes, the align-left info header and the report column
    // header. The all-footer flag drives one.
    val tp = ExportCxt.tableProperties
    allHeaderClassNameAlignLeftInfo             -> tp.allHeader.show ::
    allHeaderReportColumnHeader                 -> tp.allHeader.show ::
    allFooterClassNameAlignLeftInfo             -> tp.allFooter.show :: Nil
  }

}
