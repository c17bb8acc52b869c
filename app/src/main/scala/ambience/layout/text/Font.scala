/*
 * Font descriptions: a PDFBox Type 1 font at a size, or fixed monospace glyph dimensions.
 */
package ambience.layout.text

import org.apache.pdfbox.pdmodel.font.PDType1Font

final case class PdfFont(font: PDType1Font, size: Float)

final case class MonospaceFont(width: Float, height: Float)
