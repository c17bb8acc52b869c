/*
 * Measures rendered text widths with AWT fonts. getWidestText turns each BSON value into a string,
 * measures it with calculateTextWidth in the report's font family and size, and returns the value
 * whose text is widest.
 */
package ambience.adhocreport.report.render

import ambience.adhocreport.ReportTextProperties.{FontFamily, FontSizePx}
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.report.ReportUtil.extractString
import com.alvator.mongodb.BsonTransform.toJson
import org.apache.xmlgraphics.java2d.GraphicContext
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString

import java.awt.Font
import java.awt.font.FontRenderContext

object TextWidthCalculator {

  def getWidestText (bsonTexts: List [BsonValue]): (BsonValue, Dim) = {
    def bsonToString (bson: BsonValue): String = extractString(toJson(bson))
    val docStrings = bsonTexts.map(bson => bson -> bsonToString(bson))
    // The fold starts from an empty string of width 0. Because ties use >=, the last of several
    // equally wide values wins, and an empty list returns the empty string with 0 pts.
    val (bson, maxWidth) = docStrings.foldLeft[(BsonValue, Double)](BsonString("") -> 0d){ (acc, item) =>
      val (bson, text) = item
      val fontSize = Dim.px(FontSizePx)
      val textWidth = calculateTextWidth(text, FontFamily, fontSize.pts)
      // Keep the value that produced the widest text
      if (textWidth >= acc._2) (bson, textWidth) else acc
    }
    bson -> Dim.pts(maxWidth.toFloat)
  }

  def calculateTextWidth (text: String, fontName: String, fontSize: Float): Double = {
    // The float size is truncated to an int, so 10.5 pt is measured as 10 pt.
    val font = new Font(fontName, Font.PLAIN, fontSize.toInt)
    val gc = new GraphicContext()
    gc.setFont(font)
    // Antialiasing and fractional metrics are both enabled, so widths can be non-integer.
    val frc = new FontRenderContext(gc.getTransform, true, true)
    font.getStringBounds(text, frc).getWidth
  }

}
