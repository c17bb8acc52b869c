/*
 * Renders a Layout into a full HTML page and attaches it to a Mongo document as an ETL step. The
 * RenderHTML class does all its work while being constructed: it appends the page prefix, one col
 * element per column header, the rows of every band, then the suffix, leaving the finished page in
 * htmlString. The companion object is the Builder. Its step maps each incoming document through
 * buildDocument, which loads the layout, builds a renderer and stores the UTF-8 bytes with the
 * HTML mime type.
 */
package ambience
package layout
package etl

import cats.implicits._
import ambience.etl.{BuildError, Builder, ETLStep, ETLStepType}
import com.alvator.arch.{LogMessage, LoggingHelper2, MimeTypes}
import org.mongodb.scala.bson.collection.immutable.Document
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

class RenderHTML(layout: Layout) extends LoggingHelper2 {
  import CellUtil._
  import RenderHTML._

  val htmlString: StringBuilder = new StringBuilder()
  htmlString.append(prefix(layout.direction))

  /**
   * This must come before the header loop, because vals initialise in order. Otherwise
   * addHeaderSizing would read a totalWidth of 0.
   */
  val totalWidth: Int = layout.colLengths.map(_.value).sum
  layout.colHeader.items.foreach(addHeaderSizing)

  layout.bands.foreach { band =>
    renderBand(layout, band)
  }

  htmlString.append(RenderHTML.Suffix)

  def charCode(tdCell: TDGrid.TDCell): String = tdCell match {
    case TDGrid.Empty => "E"
    case TDGrid.Hidden => "H"
    case _: TDGrid.TopLeft => "C"
  }

  def addHeaderSizing(hi: HeaderItem): Unit = {
    // Each column gets its share of the total as a percentage. For example, lengths 1 and 3 give
    // 25.0% and 75.0%. A total of 0 gives NaN or Infinity through double division.
    htmlString.append(s"<col width='${100.0 * hi.length / totalWidth.toDouble}%'/>\n")
  }

  def renderBand(layout: Layout, band: Band): Unit = {
    // The grid is sized columns by this band's rows. Each cell fills its top-left slot and marks
    // the other slots it covers as hidden.
    val tdGrid = new TDGrid(layout.colLengths.size, band.rowLengths.size)

    band.cells.foreach { cell =>
      val xFrom = layout.colHeader.indexOf(cell.xFrom)
      val xTo = layout.colHeader.indexOf(cell.xTo)
      val yFrom = band.rowHeader.indexOf(cell.yFrom)
      val yTo = band.rowHeader.indexOf(cell.yTo)
      // Spans are inclusive of both ends, so xFrom 2 and xTo 4 give a colspan of 3.
      tdGrid.addCell(xFrom, yFrom, xTo - xFrom + 1, yTo - yFrom + 1, cell)
    }
    (0 until band.rowLengths.size) foreach { rowIdx =>
      // A row with no length entry gets height 0. For example, a multiplier of 2 with a row length
      // of 15 gives a height of 30px.
      val height = band.heightMultiplier * band.rowLengths.lift(rowIdx).map(_.value).getOrElse(0)

      htmlString.append("<tr>\n")
      val cells = tdGrid.getRow(rowIdx)
      cells foreach {
        case TDGrid.TopLeft(_, _, colSpan, rowSpan, topCell) =>
          val parentStyle = getCellParentStyle(topCell) + " position: relative;"
          htmlString.append(s"<td style='$parentStyle'")
          // Span attributes are written only when greater than 1, because 1 is the HTML default.
          if (colSpan > 1) {
            htmlString.append(s" colspan='$colSpan'")
          }
          if (rowSpan > 1) {
            htmlString.append(s" rowspan='$rowSpan'")
          }
          htmlString.append(">")
          val cellType = getCellType(topCell)
          val cellTypeString = cellType.map(_.value).getOrElse("unknown")
          val cellStyle = getCellStyle(topCell)
          val style = cellStyle +
            s"min-height: ${height}px; position:relative; display:flex; left:0; top:0; right:0; bottom: 0;"
          // Dots become dashes in the class, so "basic.rich" becomes "layout-basic-rich". That
          // class is what the prefix stylesheet targets.
          htmlString.append(s"<div style='$style' data-cell-type='${safeAttr(cellTypeString)}' class='layout-${safeAttr(cellTypeString.replace('.', '-'))}'>")
          cellType match {
            case Some(CellType("basic.blank")) =>
            case Some(CellType("basic.label")) =>
              htmlString.append("<div style='overflow:hidden' dir='auto'>")
              htmlString.append(safeText(getLabelText(topCell)))
              htmlString.append("</div>")
            case Some(CellType("basic.image")) =>
              val alt = getImageAlt(topCell)
              val altText = if (alt.nonEmpty) s"alt='${safeAttr(alt)}' " else ""
              val img = s"<img $altText style='max-width: 100%;' src='${safeAttr(getImageURL(topCell))}'/>"
              htmlString.append(img)
            case Some(CellType("basic.rich")) =>
              htmlString.append("<div style='overflow:hidden' dir='auto'>")
              htmlString.append(safeHtml(getRichText(topCell)))
              htmlString.append("</div>")
            case Some(CellType("basic.field")) =>
              htmlString.append("<div style='overflow:hidden' dir='auto'>")
              htmlString.append("[" + safeText(getFieldName(topCell)) + "]")
              htmlString.append("</div>")
            // Unrecognised or missing types render their type name, or "unknown", as escaped text.
            case cellTypeOpt =>
              htmlString.append("<div style='overflow:hidden'>")
              htmlString.append(safeText(cellTypeOpt.map(_.value).getOrElse("unknown")))
              htmlString.append("</div>")
          }
          htmlString.append("</div></td>\n")
        case TDGrid.Empty =>
          htmlString.append("<td>")
          // Empty slots still carry the row's min-height, so a row with no cells keeps its height.
          htmlString.append(s"<div style='min-height: ${height}px'>")
          htmlString.append("</div></td>\n")
        // covered by a spanning cell, so nothing is emitted
        case TDGrid.Hidden =>
      }
      htmlString.append("</tr>\n")
    }
  }
}

object RenderHTML extends Builder with LoggingHelper2 {
  /**
   * This step type is the identifier this builder is registered under.
   */
  implicit val stepType: ETLStepType = ETLStepType("layout.RenderHTML")

  val Suffix = "\n</table>\n</body>\n</html>"

  def prefix(dir: String) = s"""
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8"></meta>
  <style>
    @page {
      size: a4; margin: 40px;
      @bottom-center { content: 'Page ' counter(page) ' of ' counter(pages);	}
    }
    html { font-family: Arial, "Helvetica Neue", Helvetica, sans-serif; }
    table { -fs-table-paginate: paginate; }
    .strike { text-decoration: line-through; }
    .under { text-decoration: underline; }
    td { border: 1px solid #AAA; }
    .layout-basic-rich p { margin: 0; padding: 0; }
  </style>
</head>
<body>
  <table style="width: 100%; border-collapse: collapse; table-layout:fixed; overflow:hidden" dir="${dir}">
"""

  /**
   * Building never fails, and the step's settings are not read.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, Observable[Document] => Observable[Document]] = Right(run(cxt, _))

  /**
   * mapEval renders documents one at a time, in stream order.
   */
  def run(cxt: Builder.Context, from: Observable[Document]): Observable[Document] = from.mapEval(buildDocument(cxt, _))

  def buildDocument(cxt: Builder.Context, doc: Document): Task[Document] = {
    LayoutCategory.loadLayout(doc) match {
      case Right(layout) => Task.now(buildDocument(cxt, doc, layout))
      // If the layout can't be parsed, the document is handed to cxt.logRecord with the error
      // instead of being rendered.
      case Left(err) => cxt.logRecord(doc, LogMessage.Error(s"Can't parse layout: $err"))
    }
  }

  def buildDocument(cxt: Builder.Context, doc: Document, layout: Layout): Document = {
    val renderer = new RenderHTML(layout)
    // UTF-8 matches the meta charset declared in the prefix.
    val bytes = renderer.htmlString.toString.getBytes("UTF-8")
    // This returns an updated copy with the rendered bytes and HTML mime type. All other fields
    // stay as they were.
    doc.updated("bytes" -> BsonBinary(bytes), "mimeType" -> BsonString(MimeTypes.HTML.value))
  }
}
