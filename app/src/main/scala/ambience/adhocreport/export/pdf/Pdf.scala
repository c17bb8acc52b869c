package ambience.adhocreport.`export`.pdf

import ambience.adhocreport.BlankNullEntity.{BlankUCode, EmptySpaceUCode, NullUCode}
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.`export`.UnitDim.Dim.pts
import org.apache.pdfbox.pdmodel.font.PDFont

object Pdf {

  val ZeroDim: Dim = Dim.px(0)

  sealed trait Alignment {
    def id: String
  }
  case object Left extends Alignment {
    val id: String = "left"
  }
  case object Right extends Alignment {
    val id: String = "right"
  }
  case object Center extends Alignment {
    val id: String = "center"
  }

  /**
    * Given a string of text, a PDFont to render it with, and a font size, calculate how wide
    * the text will be when rendered.
    *
    * @param font PDFont to render text with
    * @param fontSize the size of the font to render it with
    * @param text the text to render
    * @return the width of the rendered text
    */
  def stringWidth(font: PDFont, fontSize: Dim, text: String): Dim = {
    val fontWidth = text match {
      case BlankUCode => 0
      case NullUCode  => 0
      // Text made only of EmptySpaceUCode characters is measured as the same number of plain
      // spaces. Blank and null markers measure zero width.
      case t if t.forall(_.toString == EmptySpaceUCode) =>
        font.getStringWidth(t.map(_ => ' ')) // exceptional handling for spaces
      case _ => font.getStringWidth(text)
    }
    // PDFBox reports widths in 1/1000 of the font size, so 500 units at 12pt gives 6pt.
    pts(fontWidth / 1000 * fontSize.pts)
  }

  /**
    * Given a PDFont and a desired font size, how tall will a line of text be when rendered?
    * @param font a PDFont to render text with
    * @param fontSize the desired size of the font
    * @return the height of the line when rendered
    */
  def lineHeight(font: PDFont, fontSize: Dim): Dim =
    // The bounding box height uses the same 1/1000 units, so 1100 at 10pt gives 11pt.
    pts(font.getBoundingBox.getHeight / 1000 * fontSize.pts)

}
