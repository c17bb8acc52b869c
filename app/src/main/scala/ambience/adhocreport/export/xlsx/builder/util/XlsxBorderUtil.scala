/*
 * Converts a space-separated border string into a POI border style and optional color. The string
 * is split into width, style and color parts, and the width is then rounded to pick the border
 * thickness.
 */
package ambience.adhocreport.`export`.xlsx.builder.util

import ambience.adhocreport.`export`.xlsx.builder.util.XlsxColorUtil._
import ambience.adhocreport.`export`.xlsx.builder.util.XlsxStyleBuilder._
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.xssf.usermodel.{IndexedColorMap, XSSFColor}
import scala.math.round
import scala.util.Try

object XlsxBorderUtil {

  final case class Context(borderSide: String, cellStyles: Map[String, String], colorMap: IndexedColorMap)
  final case class XlsxBorderInfo(style: BorderStyle, colorOpt: Option[XSSFColor])

  def getBorderInfo(cellStyle: String, colorMap: IndexedColorMap): Option[XlsxBorderInfo] =
    extractBorderInfoFromString(colorMap)(cellStyle).flatMap { info =>
      // getBorderThick cannot fail, so the result is None only when parsing fails.
      Some(getBorderThick(info.width))
        .map(XlsxBorderInfo(_, info.colorOpt))
    }

  // Expects "<width> <style> <color>"; any malformed input yields None
  def extractBorderInfoFromString(colorMap: IndexedColorMap)(borderInfoStr: String): Option[BorderInfo] = Try {
    // Turns ", " into "," so a comma-spaced color stays one token when split on spaces.
    val reduceSpace = borderInfoStr.replaceAll(", ", ",")
    val arr = reduceSpace.split(" ")
    // A width that won't parse becomes 0.0, which maps to no border.
    val width = removeLetters(arr(0)).toDoubleOption.getOrElse(0.0)
    val style = arr(1)
    val color = extractColorFromString(arr(2), None, colorMap)
    BorderInfo(width, style, color)
  }.toOption

  private def getBorderThick(width: Double): BorderStyle =
    // Rounds half up. For example, 0.4 gives NONE, 1.5 gives MEDIUM, and 3 or more gives THICK.
    round(width).toInt match {
      case 0    => BorderStyle.NONE
      case 1    => BorderStyle.THIN
      case 2    => BorderStyle.MEDIUM
      case _    => BorderStyle.THICK
    }

}
