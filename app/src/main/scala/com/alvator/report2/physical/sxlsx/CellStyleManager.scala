/*
 * Turns report cell style specifications (border, font, background and lock flag) into Apache POI
 * XSSFCellStyle objects, and caches one per distinct specification so that equal specifications
 * share a single workbook style. On a cache miss, CellStyle.buildPOICellStyle creates a new
 * workbook style and lets each part that is present write its settings into it. Named colors are
 * resolved through StandardColor and wrapped as XSSFColor using one shared indexed color map.
 */
package com.alvator.report2.physical.sxlsx

import com.alvator.arch.LoggingHelper2
import com.alvator.graphics.{BorderStyle => ElBorderStyle}
import com.alvator.ui.StandardColor

import java.awt.Color

import org.apache.poi.ss.usermodel.{BorderStyle, FillPatternType, HorizontalAlignment, VerticalAlignment}
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder.BorderSide
import org.apache.poi.xssf.usermodel.{DefaultIndexedColorMap, XSSFCellStyle, XSSFColor}

import scala.collection.mutable.HashMap

/**
 * Manages styles for a workbook
 *
 * @param gen A [[SXLSXGenerator]] object which manages all resources for a given worksheet generation
 *
 */
class CellStyleManager(gen: SXLSXGenerator) {
	import CellStyleManager._

	/**
	 * Keys use case-class value equality, so separately built CellStyle instances with equal
	 * fields map to the same POI style; the map has no synchronization.
	 */
	private val styles = new HashMap[CellStyle, XSSFCellStyle]

	/**
	 * Gets a POI XSSFCellStyle object for a given [[CellStyle]] style specification
	 *
	 * If such a cell style has already been created, it is returned, otherwise a new cell style instance is created
	 * and returned
	 *
	 * @param cs A [[CellStyle]] object
	 * @return An XSSFCellStyle instance used to create a cell of this style in the worksheet
	 */
	def getCellStyle(cs: CellStyle): XSSFCellStyle =
		// The build argument is evaluated only when the key is absent, so each distinct
		// specification creates exactly one workbook style.
		styles.getOrElseUpdate(cs, cs.buildPOICellStyle(gen))
}
object CellStyleManager extends LoggingHelper2 {
	val IndexedColorMap = new DefaultIndexedColorMap
	val WhiteRGB = Color.WHITE.getRGB
	
	case class MyBorder(
		borderStyle: String,
		borderWidth: Int,
		borderColor: String,
		left: Boolean = true,
		top: Boolean = true,
		right: Boolean = true,
		bottom: Boolean = true ) {

		def getKey(): String = toString

		/**
		 * An unknown color name falls back to black. Every enabled side gets the same color and
		 * line style, and a side set to false keeps the new style's default.
		 */
		def setStyle(gen: SXLSXGenerator, cellStyle: XSSFCellStyle): Unit = {
			val style = getBorderStyle()
			val color = getXSSFColor(StandardColor.lookup(borderColor, Color.BLACK))
			
			if( bottom ) {
				cellStyle.setBorderColor(BorderSide.BOTTOM, color)
				cellStyle.setBorderBottom(style)
			}
			if( left ) {
				cellStyle.setBorderColor(BorderSide.LEFT, color)
				cellStyle.setBorderLeft(style)
			}
			if(right) {
				cellStyle.setBorderColor(BorderSide.RIGHT, color)
				cellStyle.setBorderRight(style)
			}
			if( top ) {
				cellStyle.setBorderColor(BorderSide.TOP, color)
				cellStyle.setBorderTop(style)
			}
		}
		/**
		 * Solid borders are graded by width, for example 10 gives HAIR, 35 gives THIN, 36 gives
		 * MEDIUM and 81 gives THICK. An unrecognized style name logs a warning and yields no
		 * border.
		 */
		protected def getBorderStyle(): BorderStyle = ElBorderStyle.get(borderStyle) match {
			case ElBorderStyle.SOLID =>
				if( borderWidth < 20 ) BorderStyle.HAIR
				else if( borderWidth <= 35 ) BorderStyle.THIN
				else if( borderWidth <= 80 ) BorderStyle.MEDIUM
				else BorderStyle.THICK
			case ElBorderStyle.NONE => BorderStyle.NONE
			case ElBorderStyle.DASHED => BorderStyle.DASHED
			case ElBorderStyle.DOTTED => BorderStyle.DOTTED
			case ElBorderStyle.DOUBLE => BorderStyle.DOUBLE
			case ElBorderStyle.DOTDASH => BorderStyle.DASH_DOT
			case ElBorderStyle.DOTDOTDASH => BorderStyle.DASH_DOT_DOT
			case _ =>
				log.warn(s"Border style not supported: $borderStyle")
				BorderStyle.NONE
		}
	}
	
	case class MyFont(
		fontName: String,
		fontSize: Int,
		fontBold: Boolean,
		fontItalic: Boolean,
		fontUnderline: Boolean,
		fontStrikeout: Boolean,
		fontColor: String,
		alignment: String,
		valignment: String) {

		def getKey(): String = toString

		def setStyle(gen: SXLSXGenerator, cellstyle: XSSFCellStyle): Unit = {
			val wfont = gen.getFontManager().getFont(
				fontName,
				fontSize,
				fontBold,
				fontItalic,
				fontStrikeout,
				fontColor,
				fontUnderline)

			cellstyle.setFont(wfont)
			// Wrapping is always on. An alignment string matching none of the four names leaves
			// the horizontal alignment at its default, while any vertical value other than Center
			// or Bottom becomes TOP.
			cellstyle.setWrapText(true)
			if (alignment.equals("Left")) cellstyle.setAlignment(HorizontalAlignment.LEFT)
			else if (alignment.equals("Center")) cellstyle.setAlignment(HorizontalAlignment.CENTER)
			else if (alignment.equals("Right")) cellstyle.setAlignment(HorizontalAlignment.RIGHT)
			else if (alignment.equals("Justify")) cellstyle.setAlignment(HorizontalAlignment.JUSTIFY)

			valignment match {
				case "Center" => cellstyle.setVerticalAlignment(VerticalAlignment.CENTER)
				case "Bottom" => cellstyle.setVerticalAlignment(VerticalAlignment.BOTTOM)
				case _ => cellstyle.setVerticalAlignment(VerticalAlignment.TOP)
			}
		}
	}
	
	case class MyBackground(backgroundColor: String) {
		def setStyle(gen: SXLSXGenerator, cellstyle: XSSFCellStyle): Unit = {
			val bg = StandardColor.lookup(backgroundColor, Color.WHITE)
			// White, and any unknown name since it falls back to white, adds no fill, so the cell
			// stays unfilled instead of being painted white.
			if( bg.getRGB != WhiteRGB ) {
				cellstyle.setFillForegroundColor(getXSSFColor(bg))
				cellstyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
			}
		}
	}
	
	case class CellStyle(
		border: Option[MyBorder],
		font: Option[MyFont],
		background: Option[MyBackground],
		locked: Boolean) {
		
		def buildPOICellStyle(gen: SXLSXGenerator): XSSFCellStyle = {
			
			// Each call creates a new style in the workbook, which is why CellStyleManager caches
			// the results. The parts are applied in order, and the lock flag is set last whatever
			// parts are present.
			val cellStyle = gen.workbook.createCellStyle.asInstanceOf[XSSFCellStyle]
			border.foreach(_.setStyle(gen, cellStyle))
			font.foreach(_.setStyle(gen, cellStyle))
			background.foreach(_.setStyle(gen, cellStyle))
			cellStyle.setLocked(locked)
			
			cellStyle
		}
	}

	/**
	 * Every color is tied to the single shared IndexedColorMap.
	 */
	def getXSSFColor(awtColor: Color): XSSFColor = new XSSFColor(awtColor, IndexedColorMap)

}
