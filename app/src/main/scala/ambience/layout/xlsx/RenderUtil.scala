/*
 * Converts a StyleInfo's CSS-like alignment and colour strings into a POI cell style. buildStyle
 * maps flex-start, center and flex-end to alignments and sends the background and text colours
 * through buildColor, which accepts hex, rgb(r,g,b) or a named web colour.
 */
package ambience.layout.xlsx

import java.awt.Color

import ambience.layout.etl.RenderXLSX.StyleInfo
import ambience.util.WebColor
import com.alvator.arch.LoggingHelper2
import org.apache.poi.ss.usermodel.{FillPatternType, HorizontalAlignment, VerticalAlignment}
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFColor, XSSFWorkbook}

import scala.util.Try

object RenderUtil extends LoggingHelper2 {
  def buildStyle(wb: XSSFWorkbook, styleInfo: StyleInfo): XSSFCellStyle = {
    // Each call adds a new style and font to the workbook.
    val cellStyle = wb.createCellStyle
    val font = wb.createFont

    // Alignment
    cellStyle.setWrapText(true)
    // Any other value leaves POI's default alignment in place.
    if (styleInfo.alignment == "flex-start") cellStyle.setAlignment(HorizontalAlignment.LEFT)
    else if (styleInfo.alignment == "center") cellStyle.setAlignment(HorizontalAlignment.CENTER)
    else if (styleInfo.alignment == "flex-end") cellStyle.setAlignment(HorizontalAlignment.RIGHT)
    if (styleInfo.valignment == "flex-start") cellStyle.setVerticalAlignment(VerticalAlignment.TOP)
    else if (styleInfo.valignment == "center") cellStyle.setVerticalAlignment(VerticalAlignment.CENTER)
    else if (styleInfo.valignment == "flex-end") cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM)

    // Save the background Color
    buildColor(wb, styleInfo.bgColor).foreach(color => {
      // The fill colour only shows as the cell background once a solid fill pattern is set.
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
      cellStyle.setFillForegroundColor(color)
    })

    // Save the foreground Color
    buildColor(wb, styleInfo.fgColor).foreach(color => {
      font.setColor(color)
    })
    cellStyle.setFont(font)

    cellStyle
  }

  def buildColor(wb: XSSFWorkbook, c: String): Option[XSSFColor] = {
    val indexedColorMap = wb.getStylesSource.getIndexedColors
    if (c.startsWith("#"))
      Try(Color.decode(c)).toOption.map(rgb => new XSSFColor(rgb, indexedColorMap))
    else if (c.startsWith("rgb("))
      RenderUtil.expandRGB(c).map(rgb => new XSSFColor(rgb, indexedColorMap))
    else
      WebColor.lookupAWT(c).map(rgb => new XSSFColor(rgb, indexedColorMap))
  }

  /**
   * Only integer components are allowed, with no alpha; spaces are stripped before matching.
   */
  val RGB = """rgb\(([0-9]+),([0-9]+),([0-9]+)\)""".r
  def expandRGB(rgb: String): Option[Color] = {
    rgb.replace(" ", "") match {
      // A component above 255 makes Color throw, so "rgb(10, 20, 300)" matches the pattern but
      // yields None.
      case RGB(red, green, blue) => Try(new Color(red.toInt, green.toInt, blue.toInt)).toOption
      case _ => None
    }
  }
}
