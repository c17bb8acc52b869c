/*
 * Places one table cell's text through PdfBuilder.set, with positions measured from the top left
 * downward. All three alignment entry points share the vertical position from getYPos and differ
 * only in the horizontal start. Left adds the left padding. Right backs off from the right edge by
 * the text width plus the right padding. Center splits the leftover width evenly.
 */
package ambience.adhocreport.`export`.pdf.table

import ambience.adhocreport.`export`.pdf.PdfBuilder.RectData
import ambience.adhocreport.`export`.pdf.PdfBuilder.TextProperty
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.UnitDim
import ambience.adhocreport.`export`.pdf.PdfBuilder

/**
  * The row background, lines and cell content are located from top left to bottom
  * right.
  * For text content, need to subtract cell height with (ascend descend) and then
  * add top padding.
  */
object TextCellBuilder {

  private val ZeroDim: Dim = Dim(0)
  val MinTextLength: Dim = Dim.pts(10)

  /**
   * Bundles what one cell draw needs. cellRect.y is the cell's bottom edge, as Block.buildCellRect
   * sets it.
   */
  final case class Context(text: String,
                           textProperty: TextProperty,
                           cellRect: RectData)

  def leftAlign(cxt: Context, pdfBuilder: PdfBuilder): Unit = {
    val yPos = getYPos(cxt)
    val text = clipCellText(cxt)
    val xPos = cxt.cellRect.x + cxt.textProperty.padding.left
    pdfBuilder.set(xPos, yPos, text, cxt.textProperty)
  }

  def rightAlign(cxt: Context, pdfBuilder: PdfBuilder): Unit = {
    val yPos = getYPos(cxt)
    val text = clipCellText(cxt)
    val textWidth = pdfBuilder.textWidth(text, cxt.textProperty)
    // Example: width 80, text 30 and right padding 4 leave 46, so a cell at x 100 starts its text
    // at 146.
    val spaceOnLeft = cxt.cellRect.width - (textWidth + cxt.textProperty.padding.right)
    val xPos = cxt.cellRect.x + spaceOnLeft
    pdfBuilder.set(xPos, yPos, text, cxt.textProperty)
  }

  def centerAlign(cxt: Context, pdfBuilder: PdfBuilder): Unit = {
    val yPos = getYPos(cxt)
    val text = clipCellText(cxt)
    val textWidth = pdfBuilder.textWidth(text, cxt.textProperty)
    val cellHalf = UnitDim.divide(cxt.cellRect.width, 2)
    val textHalf = UnitDim.divide(textWidth, 2)
    // Example: a cell at x 100 and width 80, holding text 30 wide, starts its text at 100 + 40 -
    // 15 = 125.
    val xPos = cxt.cellRect.x + (cellHalf - textHalf)
    pdfBuilder.set(xPos, yPos, text, cxt.textProperty)
  }

  private def getYPos(cxt: Context): UnitDim.Dim = {
    val textHeight = PdfBuilder.getLineHeight(cxt.textProperty)
    val pad = cxt.textProperty.padding
    // Example: a cell bottom of 35, line height 10 and top padding 2 give 27.
    cxt.cellRect.y - textHeight + pad.top
  }

  private def clipCellText(cxt: Context): String = {
    if (cxt.text.isBlank || cxt.text.isEmpty) cxt.text else cxt.text
  }
}
