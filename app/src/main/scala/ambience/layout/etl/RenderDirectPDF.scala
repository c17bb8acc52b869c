/*
 * Turns each ETL record's layout into a PDF and stores the PDF bytes and mime type on the record.
 * The companion's run sends each record through buildDocument, which loads the layout and
 * constructs a RenderDirectPDF renderer. That constructor draws every band, and the document is
 * then saved to an in-memory buffer. Records whose layout fails to parse are passed to the
 * context's record log instead. The renderer keeps the current page, content stream and vertical
 * position as mutable state shared across bands.
 */
package ambience.layout.etl

import java.io.ByteArrayOutputStream

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.layout._
import com.alvator.arch.{LogMessage, LoggingHelper2, MimeTypes}
import monix.eval.Task
import monix.reactive.Observable
import org.apache.pdfbox.pdmodel._
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.{PDType1Font, Standard14Fonts}
import org.bson.{BsonBinary, BsonString}

object RenderDirectPDF extends Builder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("layout.RenderDirectPDF")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(run(cxt))

  /**
   * mapEval handles records one at a time and keeps their order.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => buildDocument(cxt)(doc))

  def buildDocument(cxt: Context)(doc: ETLRecord): Task[ETLRecord] =
    LayoutCategory.loadLayout(doc) match {
      case Right(layout) => Task.now(buildDocument(cxt, doc, layout))
      case Left(err)     => cxt.logRecord(doc, LogMessage.Error(s"Can't parse layout: $err"))
    }

  def buildDocument(cxt: Context, doc: ETLRecord, layout: Layout): ETLRecord = {
    val pdf = new PDDocument()
    val baos = new ByteArrayOutputStream()
    try {
      // The constructor does all the drawing, so it must finish before save.
      new RenderDirectPDF(pdf, layout)
      pdf.save(baos)
    } finally {
      // Closing in finally releases the document even when rendering or saving throws; the buffer
      // still holds whatever was written.
      pdf.close()
    }
    doc.updated(
      "bytes" -> new BsonBinary(baos.toByteArray),
      "mimeType" -> new BsonString(MimeTypes.PDF.value)
    )
  }
}

class RenderDirectPDF(pdf: PDDocument, layout: Layout) {
  val DPI              = 72
  val PageSize         = PDRectangle.A4
  val HeaderHeight     = 1.0 * DPI
  val FooterHeight     = 1.0 * DPI
  val LeftMargin       = 0.5 * DPI
  val RightMargin      = 0.5 * DPI
  val UsableWidth      = PageSize.getWidth - LeftMargin - RightMargin
  /**
   * Points per column unit, e.g. A4 width 595.28 minus 72 of margins over 4 columns gives about
   * 130.8; row heights use the same scale.
   */
  val ScaleFactor      = UsableWidth / layout.colHeader.length
  val DefaultFont      = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

  val colStarts = layout.colStarts
  var page      = new PDPage(PageSize)
  pdf.addPage(page)
  var contents = new PDPageContentStream(pdf, page)
  /**
   * PDF y grows upward, so this starts near the top: 841.89 - 72 - 72 = 697.89.
   */
  var ypos     = PageSize.getHeight - HeaderHeight - FooterHeight

  layout.bands.foreach(renderBand)
  contents.close()

  def renderBand(band: Band): Unit = {
    // Cells are keyed by their starting row id so each row below can find its cells.
    val cellMap = band.cells.groupBy(_.yFrom)

    for (row <- band.rowHeader.items) {
      val height = row.length * ScaleFactor

      // Start a new page when the row doesn't fit above the footer
      if (ypos - height < FooterHeight) {
        contents.close()
        page = new PDPage(PageSize)
        pdf.addPage(page)
        contents = new PDPageContentStream(pdf, page)
        ypos = PageSize.getHeight - HeaderHeight - FooterHeight
      }

      // Text is drawn with its baseline at the bottom of the row.
      ypos = ypos - height
      for (cells <- cellMap.get(row.id)) {
        for (cell <- cells) {
          val xpos = colStarts(layout.colHeader.indexOf(cell.xFrom))
          CellUtil.getCellType(cell) match {
            case Some(ct) =>
              ct match {
                case CellType("basic.label") => {
                  contents.beginText()
                  contents.setFont(DefaultFont, 12)
                  contents.newLineAtOffset(xpos, ypos.toFloat)
                  contents.showText(CellUtil.getLabelText(cell))
                  contents.endText()
                }
                case CellType("basic.field") => {
                  contents.beginText()
                  contents.setFont(DefaultFont, 12)
                  contents.newLineAtOffset(xpos, ypos.toFloat)
                  contents.showText(s"[${CellUtil.getFieldName(cell)}]")
                  contents.endText()
                }
                // Other cell types, and cells with no type, draw nothing.
                case _ =>
              }
            case _ =>
          }
        }
      }
    }
  }

  def positionText(font: PDType1Font, fontSize: Int, txt: String): Unit = {}
}
