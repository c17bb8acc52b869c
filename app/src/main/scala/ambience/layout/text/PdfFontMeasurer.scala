package ambience.layout.text

/**
 * Font metrics are given in thousandths of a text space unit, so they are scaled by the font size.
 */
object PdfFontMeasurer extends FontMeasurer[PdfFont] {
  override def width(font: PdfFont, value: String): Float =
    // A width of 500 units at size 10 gives 5.
    font.font.getStringWidth(value) / 1000 * font.size

  override def height(font: PdfFont, value: String): Float =
    // Uses the font bounding box, so the text itself never changes the result.
    font.font.getFontDescriptor.getFontBoundingBox.getHeight / 1000 * font.size
}
