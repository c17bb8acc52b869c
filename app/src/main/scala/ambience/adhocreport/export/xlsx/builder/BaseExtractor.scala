/*
 * Supplies the shared machinery for turning a rendered report table, held as a virtual DOM tree,
 * into sheet rows for an xlsx export. Subclasses provide the export context, the per-column cell
 * properties, the sheet table and the row and cell builders. The helpers here derive cell
 * properties from the context schema, flatten node text, read attributes and pick a cell's content
 * by its type.
 */
package ambience
package adhocreport.`export`.xlsx.builder
import adhocreport.Model._
import adhocreport.{CellType, Model}
import adhocreport.`export`.xlsx.RowExtract._
import adhocreport.`export`.xlsx.XlsxBuilder.CellProperties
import adhocreport.`export`.ExportXlsx
import com.alvator.vdom.{AttrKey, VNode, VText, VElement}
import com.alvator.coredata.Data

object BaseExtractor {
  final case class SheetTable(rows: List[BaseRow])
}
abstract class BaseExtractor {
  import ExportXlsx.Context
  import BaseExtractor._

  /**
   * Indexed by column position in getCellType, so it must follow the sheet's column order; an
   * index past the end falls back to Text.
   */
  val AllCellProperties: List[CellProperties]
  // The rows the builders write, one sheet row each.
  val sheetTable: BaseExtractor.SheetTable
  // how do I make this protected[xlsx] but still get visibility please!?!
  protected def ExportCxt: Context

  protected def buildRow(row: VElement): BaseRow
  protected def getCellContents(rowNode: VNode): List[BaseCellContent]

  protected def extractGroupCellProp(group: DimGroup) = {
    val prop = group.columnProperties
    CellProperties(dataType(group.name), prop.alignment, prop.format)
  }
  protected def extractFieldCellProp(field: DimField) = {
    val prop = field.columnProperties
    val cell = CellProperties(dataType(field.name), prop.alignment, prop.format)
    // A field's own cell properties, when they decode, override only the cell type; the data type,
    // alignment and format still come from the column.
    field.cellProperties.as[Model.CellProperties].toOption match {
      case Some(cellProp) => cell.copy(cellType = cellProp.`type`)
      case None => cell
    }
  }

  /**
   * Compares the name's value with each schema field's name; a name missing from the schema gives
   * Data.Unknown rather than failing.
   */
  protected def dataType(fieldName: FieldName) =
    ExportCxt.schema.fields.find(_.name == fieldName.value) match {
      case Some(f) => f.dataType
      case None => Data.Unknown
    }

  protected def getCellContent(cell: VElement, cellType: CellType,
      isColumnHeader: Boolean = false): BaseCellContent =
        // An Image cell uses the first child's src attribute, falling back to the cell text when
        // there is no such src. A Blank cell stays empty except in a column header, which keeps
        // its text, and any other type is written empty.
        cellType match {
          case CellType.Image => getCellContentImage(cell)
                                 .getOrElse(CellContent(text(cell)))
          case CellType.Text => CellContent(text(cell))
          case CellType.Blank if isColumnHeader => CellContent(text(cell))
          case CellType.Blank => CellContent("")
          case _ => CellContent("")
  }
  protected def getCellContentImage(cell: VElement): Option[CellContentImage] = {
    firstChildElem(cell).flatMap(getAttr(_, "src")).map(CellContentImage)
  }
  /**
   * Yields at most one style, the first whose class name equals the whole class string, so a row
   * with several classes matches only an entry naming exactly that string.
   */
  protected def rowStyles(rowClassName: String): List[RowStyle] = {
    ExportCxt.styleInfo.rows.find(_.className == rowClassName).toList
  }
  protected def getCssClassName(e: VElement): String = {
    e.attributes.getOrElse(AttrKey("class"), "")
  }
  // a cell holding only a non-breaking space counts as empty
  protected def text(vNode: VNode): String = {
    // The whole concatenated text must equal the literal "&nbsp;" entity; a U+00A0 character, or
    // the entity beside other text, is kept.
    text(new StringBuilder, vNode).toString match {
      case "&nbsp;" => ""
      case txt => txt
    }
  }
  /**
   * Appends text depth-first in document order; nodes other than elements and text add nothing.
   */
  private def text(sb: StringBuilder, n: VNode): StringBuilder = n match {
    case VElement(_, _, _, _, children, _, _) =>
      children.foldLeft(sb){case (acc, node) => text(acc, node)}
    case VText(txt) => sb.append(txt)
    case _ => sb
  }
  protected def childrenVElem(vNode: VNode): List[VElement] = vNode match {
    case VElement(_, _, _, _, children, _, _) =>
      children.collect{case c: VElement => c}.toList
    case _ => Nil
  }
  protected def firstChildElem(vNode: VNode): Option[VElement] = vNode match {
    // Only the first child is checked: if it is a text node, the result is None even when later
    // children are elements.
    case VElement(_, _, _, _, children, _, _) => children.headOption.collect{case c: VElement => c}
    case _ => None
  }

  protected def isReportColumnHeader(rowNode: VNode) =
    // A substring test on the class attribute, so any class containing this text also matches.
    getAttr(rowNode, "class").exists(_.contains("report-column-header"))

  protected def getAttr(vElem: VElement, attr: String): Option[String] =
    vElem.attributes.get(AttrKey(attr))

  protected def getAttr(vNode: VNode, attr: String): Option[String] =
    if (vNode.isInstanceOf[VElement]) getAttr(vNode.asInstanceOf[VElement], attr)
    else None

  /**
   * With the default jump, clsName "group", level 2 and show true give ("group level-3", true).
   */
  protected def showClsLvl(clsName: String, lvl: Int, show: Boolean,
      lvlJump: Int = 1): (String, Boolean) =
    (clsName + " level-" + (lvl + lvlJump)) -> show

  protected def getCellType(idx: Int): CellType =
    AllCellProperties.lift(idx).map(_.cellType).getOrElse(CellType.Text)

}
