/*
 * Builds the mutable vdom table rows and cells for a rendered report: title rows, column header
 * rows, group header and footer rows, and data rows. Each data cell is chosen from its RecCell
 * data type and decoded CellProperties. Binary values become an image or a mime-type label. String
 * values that parse as a URL go down the image-or-text path, and anything else becomes a text div.
 * Blank cells carry only &nbsp; text.
 */
package ambience.adhocreport.report.render.html

import ambience.adhocreport.Model.*
import ambience.adhocreport.`export`.UnitDim
import ambience.adhocreport.report.render.ReportRenderer
import ambience.adhocreport.report.render.html.LayoutHelper.ColumnHeader
import ambience.adhocreport.report.render.html.rowrec.RecCell
import ambience.adhocreport.report.stream.RowType.{AllHeader, RowType}
import ambience.adhocreport.CellType
import com.alvator.coredata.Data
import com.alvator.vdom.mutable.*

import java.net.URL

trait LayoutHelper:

  def buildTitle(text: String, colspan: Option[Int] = None): VElement =
    // Only a given colspan is written, so Some(3) yields a td with colspan="3" and None a plain
    // td.
    val titleCell = colspan match
      case Some(v) => buildCell(text).attr("colspan", v.toString)
      case None => buildCell(text)
    buildTR(titleCell)
      .addClass("report-title")

  def buildColumnHeader(dimBase: List[DimFieldBase],
                        renderCxt: ReportRenderer.RenderContext): VElement =
    import renderCxt.*
    val columnHeaders: List[ColumnHeader] = dimBase
      .map(toColumnHeader)

    val columnCells: List[VElement] =
      columnHeaders.map { col =>
          // The header label is matched against each longContents field name, and a match lends
          // its width as the min width of the header text.
          val widthOpt: Option[UnitDim.Dim] =
            longContents
              .find(_.fieldName.value == col.label)
              .map(_.width)
          buildCell(col.label, col.align, minWidthOpt = widthOpt)
      }
    buildTR(columnCells: _*)
      .addClass("report-column-header")

  def toColumnHeader(field: DimFieldBase): ColumnHeader =
    val align = field.columnProperties.alignment
    val label = field.columnProperties.label
    ColumnHeader(label, align)

  def getAllHFCss(rType: RowType, level: Int): String =
    // AllHeader maps to report-all-header and every other row type to report-all-footer; level
    // plays no part in the result.
    val hf = if (rType == AllHeader) "header" else "footer"
    s"report-all-$hf"

  lazy val getAllFooterCss: String = "report-all-footer"

  def buildHeader(
                   groupCells: List[RecCell],
                   fieldCells: List[RecCell],
                   level: Int): VElement =
    // The class string holds two names, so level 2 adds "report-group-header level-2".
    buildHF(groupCells, fieldCells)
      .addClass("report-group-header level-" + level)

  def buildFooter(
                   groupCells: List[RecCell],
                   fieldCells: List[RecCell],
                   level: Int): VElement =
    buildHF(groupCells, fieldCells)
      .addClass("report-group-footer level-" + level)

  def buildHF(
               groups: List[RecCell],
               fields: List[RecCell]): VElement =
    val groupCells: List[VElement] =
      groups
        .map(buildHFCell)
    val fnCells: List[VElement] =
      fields
        .map(buildHFCell(_))
    // Group cells always come before function cells in the row.
    val cells = groupCells ++ fnCells
    buildTR(cells: _*)

  def buildRow(
                fieldCells: List[RecCell],
                padding: Int = 0): VElement =
    // Padding adds leading empty tds, so padding 2 puts two empty cells before the field cells;
    // zero or a negative value adds none.
    val cells: List[VElement] = buildBlankCells(padding) ++
      fieldCells.map(buildCell)
    buildTR(cells: _*)

  def buildCell(rec: RecCell): VElement =
    // Dispatch is on the numeric data type id: binary and string get property-aware handling, and
    // every other type goes to the plain text cell.
    if rec.dataType == Data.BinaryType.id then buildCellForBinaryType(rec)
    else if rec.dataType == Data.StringType.id then buildCellForStringType(rec)
    else
      buildCell(rec.value, align = rec.align, isBlank = isBlankCell(rec))

  def buildCellForBinaryType(rec: RecCell): VElement =
    getCellPropOpt(rec) match
      case Some(cellProp) => buildCellImageBinary(rec.value, cellProp)
      // Binary data without decodable cell properties renders as an empty td.
      case None => TD()

  def buildCellForStringType(rec: RecCell): VElement =
    getCellPropOpt(rec) match
      case Some(cellProp) =>
        val isBlank = isBlankCell(cellProp)
        val isValidUrl =
          // A value counts as a URL only if java.net.URL parses it and converts it to a URI; any
          // exception, such as for "abc", sends it to the text cell.
          scala.util.Try(new URL(rec.value).toURI).toOption.isDefined
        if isValidUrl then
          buildCellImageURL(rec.value, cellProp)
        else
          buildCell(rec.value, align = rec.align, isBlank = isBlank)
      case None =>
        // Without cell properties a string cell is never treated as blank.
        buildCell(rec.value, align = rec.align)

  def buildHFCell(rec: RecCell): VElement =
    buildCell(rec.value, align = rec.align, isBlank = isBlankCell(rec))

  def isBlankCell(rec: RecCell): Boolean =
    getCellPropOpt(rec)
      .exists(cp => isBlankCell(cp))

  def isBlankCell(cellProp: CellProperties): Boolean =
    cellProp.`type` == CellType.Blank

  def getCellPropOpt(rec: RecCell): Option[CellProperties] =
    // A failed decode of the cell properties yields None, which callers treat as having no
    // properties.
    rec.cellProperties.as[CellProperties].toOption

  def buildCell(value: String, align: String = "", isBlank: Boolean = false,
                          minWidthOpt: Option[UnitDim.Dim] = None): VElement =
    if isBlank then
      // A blank cell gets neither an align class nor a min width.
      TD().text("&nbsp;")
    else
      val td = TD()
        .addClass(alignClass(align))
      val textElem = textVElement(value)
        .appendTo(td)
      // The min width is set on the inner text div, not the td; for example a Dim whose px is 120
      // gives min-width:120px.
      minWidthOpt.foreach(minWidth => textElem.css("min-width", minWidth.px + "px"))
      td

  def buildCellImageBinary(value: String, cellProperties: CellProperties): VElement =

    val td = TD()
    cellProperties.`type` match
      case CellType.Image                 =>
        buildImageVElem(value, cellProperties)
          .appendTo(td)
      case CellType.Text                     =>
        // Show the mime type part of a data URI, e.g. ":image/png"
        val value2 = ":([^;]+);".r.findAllIn(value).mkString("").dropRight(1)
        if (value2.nonEmpty)
          Div
          .text("&ltbinary" + value2 + "&gt")
          .appendTo(td)
        else
          Div
      case CellType.Blank                 =>
        // Empty cell
        td.text("&nbsp;")
      // Unhandled cell types leave the td empty.
      case _ =>
    td

  def buildCellImageURL(value: String, cellProperties: CellProperties): VElement =
    val td = TD()
    cellProperties.`type` match
      case CellType.Image                 =>
        buildImageVElem(value, cellProperties)
          .appendTo(td)
      case CellType.Text                     =>
        // For Text type the URL is shown as text rather than as an image.
        textVElement(value).appendTo(td)
      case CellType.Blank =>
        // Empty cell
        td.text("&nbsp;")
      case _ =>
    td

  def buildImageVElem(value: String, cellProperties: CellProperties): VElement =
    val prop = cellProperties.properties
    val elem: VElement = VElement("img")
    elem
      .attr("src", value)
      .css("padding-top", prop.paddingTop.toString + "px")
      .css("padding-right", prop.paddingRight.toString + "px")
      .css("padding-bottom", prop.paddingBottom.toString + "px")
      .css("padding-left", prop.paddingLeft.toString + "px")
    // Padding is always written, but width and height only when positive, so zero leaves the image
    // at its natural size on that axis.
    if prop.width > 0 then elem.css("width", prop.width.toString + "px")
    if prop.height > 0 then elem.css("height", prop.height.toString + "px")
    elem

  def buildBlankCells(total: Int): List[VElement] =
    (0 until total)
      .map(idx => TD())
      .toList

  def buildTR(elems: VElement*): VElement =
    val tr = VElement("tr")
    // Cells are appended in argument order.
    elems.foreach(_.appendTo(tr))
    tr

  def TD(): VElement = VElement("td")

  def TD(cls: String): VElement = VElement("td").addClass(cls)

  def DIV(): VElement = VElement("div")

  def Span(): VElement = VElement("span")

  def rowStripeClass(idx: Int): String =
    // Even indexes are striped, so 0 gives report-row-stripe and 1 gives report-row.
    rowStripeClass(idx % 2 == 0)

  def rowStripeClass(isStripe: Boolean): String =
    if isStripe then "report-row-stripe" else "report-row"

  def alignClass(align: String): String =
    // An empty align gives no class, and "right" gives "cell-right".
    if align.isEmpty then "" else "cell-" + align

  def textVElement(value: String): VElement =
    Div
      .text(value)
      .addClass("text-url")
      .attr("title", value)

/**
 * ColumnHeader pairs the label and alignment that toColumnHeader reads from a field's column
 * properties.
 */
object LayoutHelper:
  final case class ColumnHeader(label: String, align: String)
