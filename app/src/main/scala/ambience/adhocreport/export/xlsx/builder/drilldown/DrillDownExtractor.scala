/*
 * Turns a virtual-DOM table into a SheetTable of rows for the XLSX export. Each child element of
 * the table becomes one row. A row carrying the breadcrumb holder class becomes a BreadCrumbRow
 * built from its first child's cells, and any other row becomes a plain Row. A cell becomes a link
 * when it has a `data-path` JSON array; failing that, it becomes an image with content, and
 * otherwise plain text. Scala initialises vals in declaration order, so AllCellProperties (groups,
 * then fields) is set before sheetTable builds the rows in the constructor.
 */
package ambience.adhocreport.`export`.xlsx.builder.drilldown

import com.alvator.vdom.{VElement, VNode}
import io.circe.parser
import ambience.adhocreport.Model
import ambience.adhocreport.`export`.ExportXlsx.Context
import ambience.adhocreport.`export`.Style.breadcrumbHolderClassName
import ambience.adhocreport.`export`.xlsx.RowExtract.{
  BaseCellContent, BaseRow, BreadCrumbRow, CellContent, CellContentLink, Properties, Row
}
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.CellProperties
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor
import ambience.adhocreport.`export`.xlsx.builder.BaseExtractor.SheetTable


object DrillDownExtractor {
  val UnwantedValues = List("[", "]", "&quot;")
}

class DrillDownExtractor(vNode: VNode, exportCxt: Context) extends BaseExtractor {

  override protected lazy val ExportCxt   = exportCxt
  override val AllCellProperties: List[CellProperties] =
    ExportCxt.groups.map(extractGroupCellProp) ++ ExportCxt.fields.map(extractFieldCellProp)

  /**
   * Any node that is not an element gives a table with no rows.
   */
  val sheetTable: SheetTable = vNode match {
    case table: VElement =>
      val rxRows = childrenVElem(table).map(buildRow)
      SheetTable(rxRows)

    case _ =>
      SheetTable(rows = List.empty)
  }

  override protected def buildRow(rowVElem: VElement): BaseRow = {
    val isBreadCrumbHolder = getCssClassName(rowVElem).contains(breadcrumbHolderClassName)
    if (isBreadCrumbHolder)
      buildBreadCrumbRow(rowVElem)
    else
      buildRowDefault(rowVElem)
  }

  private def buildBreadCrumbRow(rowVElem: VElement): BreadCrumbRow = {
    val className    = getCssClassName(rowVElem)
    val cellsContent =
      // Only the first child's children become cells. A breadcrumb row without children gives an
      // empty cell list.
      rowVElem.children.headOption map { firstChild =>
        getCellContents(firstChild)
      } getOrElse List.empty

    val rowProp = Properties(className, rowStyles(className))
    BreadCrumbRow(rowProp, cellsContent)
  }

  /**
    * @param rowVElem row that contains the link to the breadcrumb
    * @return target path of each breadcrumb link
    */
  def getBreadcrumbPaths(rowVElem: VElement): List[Model.Path] = {
    // Takes the first child element (the cell), then its child elements. Children without a valid
    // `data-path` are dropped, so the result can be shorter than the number of divs.
    val tdDivs = childrenVElem(rowVElem).headOption.toList flatMap childrenVElem
    tdDivs flatMap extractDataPath
  }

  private def buildRowDefault(rowVElem: VElement): Row = {
    val className    = getCssClassName(rowVElem)
    val cellsContent = getCellContents(rowVElem)

    val rowProp = Properties(className, rowStyles(className))
    Row(rowProp, cellsContent)
  }

  override protected def getCellContents(rowNode: VNode): List[BaseCellContent] =
    childrenVElem(rowNode) map { cellVElem =>
      val linkOpt  = extractDataPath(cellVElem) map (path => CellContentLink(text(cellVElem), path))
      val imageOpt = getCellContentImage(cellVElem)

      (linkOpt, imageOpt) match {
        case (Some(link), _)                               => link
        case (None, Some(image)) if image.content.nonEmpty => image
        case (None, _)                                     => CellContent(text(cellVElem))
      }
    }

  private def extractDataPath(elem: VElement): Option[Model.Path] = {
    // data-path="["Acct Period","Aug 2016","Envelope ID","93771BB9-0B2A-11EC-BE48-0050569E00C2"]" or
    // data-path="["Acct Period", "May 2017"]"
    val dataPathRawOpt: Option[String] = getAttr(elem, "data-path") map { input =>
      // The attribute holds JSON with its quotes escaped as &quot;. Restoring them lets circe
      // parse it as a JSON array.
      input.replace("&quot;", "\"")
    }

    // A missing attribute, or JSON that fails to parse, gives None. JSON that parses but is not an
    // array also gives None. For example, `&quot;Acct Period&quot;, &quot;May 2017&quot;` inside
    // brackets becomes a Path of two JSON strings.
    val dataPath = dataPathRawOpt map parser.parse flatMap (_.toOption)
    dataPath match {
      case Some(value) if value.isArray =>
        // The values are kept as circe Json elements, not converted to strings.
        val pathValues = value.asArray map (_.toList) getOrElse List.empty
        Some(Model.Path(pathValues))

      case _ => None
    }
  }

}
