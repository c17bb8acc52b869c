/*
 * Turns the style maps and per-column cell properties of one exported report row into Apache POI
 * XSSF cell styles. The row map comes from the first row style whose class name matches the row.
 * Each column's own cell map is laid over it. setCellStyle uses that merged map and the column's
 * CellProperties as a key into the builder's shared style cache. Only when the key is new does it
 * build a style, setting fill, font, borders, alignment and data format in that order. Color and
 * border strings are parsed by XlsxColorUtil and XlsxBorderUtil against the builder's color map.
 */
package ambience.adhocreport.`export`.xlsx.builder.util

import org.apache.poi.ss.usermodel.{BorderStyle, FillPatternType, HorizontalAlignment, VerticalAlignment}
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFCellStyle, XSSFColor}
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder.{BorderSide => BS}

import com.alvator.coredata.Data

import ambience.adhocreport.Model._
import ambience.adhocreport.`export`.{ExportXlsx, Style}
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.CellProperties
import ambience.adhocreport.`export`.xlsx.{RowExtract, XlsxBuilder, XlsxCellFormat}
import ambience.adhocreport.report.render.html.format.FormatHelper

object XlsxStyleBuilder
{
   /**
    * Holds the row being exported, the export context that carries the report's style info, and
    * the cell properties, read by column index.
    */
   final case class Context(
      row: RowExtract.BaseRow,
      expContext: ExportXlsx.Context,
      cellProperties: List[CellProperties],
   )

   final case class RGB(r: Int, g: Int, b: Int)

   /**
    * Pairs the raw style string for one border side with its POI side and a setter already bound
    * to the style being built.
    */
   case class BorderStyleInfo(
      infoStr: String, 
      borderSide: BS,
      borderFn: BorderStyle => Unit,
   )

   final case class BorderInfo(width: Double, style: String, colorOpt: Option[XSSFColor])

   private val EmptyMap = Map.empty[String, String]
}

class XlsxStyleBuilder(xStyleCxt: XlsxStyleBuilder.Context, xBuilder: XlsxBuilder)
{
   import XlsxStyleBuilder._
   import Data.{Type => DT}

   /**
    * find keeps only the first row style whose className matches, so this list has zero or one
    * element; with no match, every style map below is empty.
    */
   private val RelatedRowStyles: List[RowStyle] =
   {
      val clsName = xStyleCxt.row.properties.className
      xStyleCxt.expContext.styleInfo.rows.find(rs => rs.className == clsName).toList
   }

   /**
    * Merges the maps left to right with ++, so on a repeated key the later map wins.
    */
   lazy val RowStyleMap: Map[String, String] = (EmptyMap /: RelatedRowStyles.map(_.style)) {_ ++ _}

   /**
    * lift returns None past the end of a style's cells list, so a short list adds nothing for that
    * column; e.g. a row map {color: red} with a cell map {color: blue} gives blue.
    */
   private val CellStyleMap = (colIdx: Int) =>
   {
      val cellStyles: Map[String, String] =
      (EmptyMap /: RelatedRowStyles.flatMap(_.cells.lift(colIdx))) {_ ++ _}
      RowStyleMap ++ cellStyles  // applies cell specific style to override row style
   }

   def setCellStyle(cellX: XSSFCell, colIdx: Int): Unit =
   {
      val cellStyleMap = CellStyleMap(colIdx)
      val celProp = 
         // Columns beyond the end of cellProperties get a default CellProperties.
         xStyleCxt.cellProperties.lift(colIdx).getOrElse(CellProperties())

      // Cells with the same styles and properties share one style and font, as a workbook holds
      // at most 64,000 styles; a change to one cell's style must go on a copy of it.
      val cs = xBuilder.cellStyleCache.getOrElseUpdate((cellStyleMap, celProp), {
         // This block runs only on a cache miss; later cells with the same key reuse the finished
         // style.
         val cs = xBuilder.wb.createCellStyle()
         setCellColor(cs, cellStyleMap)

         setFontStyle(cs, cellStyleMap)
         setCellBorders(cs, cellStyleMap)

         // Alignment and format come from the cell properties, not from the style map.
         setAlignment(cs, celProp)
         setFormat(cs, celProp)
         cs
      })

      cellX.setCellStyle(cs)
   }

   def setCellColor(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit =
   {
      val colorCxt = XlsxColorUtil.Context(Style.BACKGROUND_COLOR, cellStyles, xBuilder.colorMap)

      val colorOpt = XlsxColorUtil.getColor(colorCxt)
      // A fill is set only when a background color resolves; otherwise the style keeps no fill.
      colorOpt.foreach { color =>
         cs.setFillPattern(FillPatternType.SOLID_FOREGROUND)
         cs.setFillForegroundColor(color)
      }
   }

   def setFontStyle(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit =
   {
      // Each new style gets its own font, which stays with that style in the cache.
      val font = xBuilder.wb.createFont()

      val colorCxt = XlsxColorUtil.Context(Style.FOREGROUND_COLOR, cellStyles, xBuilder.colorMap)
      XlsxColorUtil.getColor(colorCxt).
         foreach { color =>
            font.setColor(color)
         }

      cellStyles.get(Style.FONT_FAMILY).foreach { famFontStr =>
         // Only the first entry of a comma-separated family list is used, e.g. "Arial,Helvetica"
         // gives "Arial".
         val arr = famFontStr.split(",")
         val fName = arr.headOption.getOrElse("")
         font.setFontName(fName)
      }
      
      cellStyles.get(Style.FONT_SIZE).
         foreach { fontSize =>
            // Letters are stripped before parsing, so "12px" gives 12; a size that still doesn't
            // parse leaves the font size unset.
            val fontSizeOpt = XlsxColorUtil.removeLetters(fontSize).toDoubleOption
            fontSizeOpt.foreach { x =>
               font.setFontHeight(x)
            }
         }

      cellStyles.get(Style.FONT_WEIGHT).
         foreach { fontWeightStr =>
            if (fontWeightStr.trim.equalsIgnoreCase("bold"))
               font.setBold(true)
            XlsxColorUtil.removeLetters(fontWeightStr).toDoubleOption.
               foreach { value =>
                  // Only values of 700 or more, or the keyword bold, set bold. Lower values and values that do not parse
                  // leave the weight as it is.
                  if (value >= 700)
                     font.setBold(true)
               }
         }

      // Only the exact lowercase values italic and oblique set italic; any other value leaves the
      // font upright.
      cellStyles.get(Style.FONT_STYLE) foreach { _ match {
            case "italic" | "oblique" => font.setItalic(true)
            case _ => 
         }
      }

      cs.setFont(font)      
   }

   def setAlignment(cs: XSSFCellStyle, cellProp: CellProperties): Unit =
   {
      // Any align value other than center or right falls back to left.
      val alignStyle = cellProp.align match {
         case "center" => HorizontalAlignment.CENTER
         case "right" => HorizontalAlignment.RIGHT
         case _ => HorizontalAlignment.LEFT
      }
      cs.setAlignment(alignStyle)
      // Vertical alignment is centered for every style, whatever the properties say.
      cs.setVerticalAlignment(VerticalAlignment.CENTER)
   }

   /**
    * Sets a data format for the given style and cell properties. If a format 
    * exists in cellProperties, the format will be validated and applied if 
    * satisfies the required constraints for the datatype. Otherwise, a 
    * default format is set.
    */
   def setFormat(cs: XSSFCellStyle, cellProperties: CellProperties): Unit =
   {
      // An empty format, or one that fails isValidFormat, falls back to the type's default; e.g. a
      // DoubleType column whose format fails isNumericFormat gets "0.0#".
      val format = 
         if (cellProperties.format.isEmpty)
            getDefaultFormat(cellProperties.dataType)
         else if (!isValidFormat(cellProperties.format, cellProperties.dataType))
            getDefaultFormat(cellProperties.dataType)
         else
            cellProperties.format

      // The chosen format is passed through XlsxCellFormat, and the result is turned into a format
      // index by lookupFormatCode.
      val xlsxStandardFormat = XlsxCellFormat(format)
      cs.setDataFormat(lookupFormatCode(xlsxStandardFormat))
   }

   def setCellBorders(cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit =
   {
      // Each side is handled on its own, so a side whose key is missing or doesn't parse stays
      // unset while the other sides still apply.
      applyStyle(Style.BORDER_TOP, cs, cellStyles)
      applyStyle(Style.BORDER_BOTTOM, cs, cellStyles)
      applyStyle(Style.BORDER_LEFT, cs, cellStyles)
      applyStyle(Style.BORDER_RIGHT, cs, cellStyles)
   }

   def applyStyle(borderName: String, cs: XSSFCellStyle, cellStyles: Map[String, String]): Unit =
   {
      val borderStyleOpt = getBorderInfo(borderName, cs, cellStyles)
      // The line style and color are set only when the key exists, XlsxBorderUtil parses it and it
      // yields a color; a border without a color changes nothing on the style.
      for {
         info <- borderStyleOpt
         borderInfo <- XlsxBorderUtil.getBorderInfo(info.infoStr, xBuilder.colorMap)
         color <- borderInfo.colorOpt
      }
      yield {
         info.borderFn(borderInfo.style)
         cs.setBorderColor(info.borderSide, color)
      }
   }

   /**
    * Retrieve border information from cell styles
    */
   def getBorderInfo(borderName: String, cs: XSSFCellStyle, cellStyles: Map[String, String])
      : Option[BorderStyleInfo] =
   {
      // Unknown border names and absent keys both give None.
      cellStyles.get(borderName) match {
         case Some(info) =>
            borderName match {
               case Style.BORDER_TOP => Some(BorderStyleInfo(info, BS.TOP, cs.setBorderTop(_)))
               case Style.BORDER_BOTTOM => Some(BorderStyleInfo(info, BS.BOTTOM, cs.setBorderBottom(_)))
               case Style.BORDER_LEFT => Some(BorderStyleInfo(info, BS.LEFT, cs.setBorderLeft(_)))
               case Style.BORDER_RIGHT => Some(BorderStyleInfo(info, BS.RIGHT, cs.setBorderRight(_)))
               case _ => None
            }
         case None => None            
      }
   }

   // Default formats are typically those that display the full value for the datatype. 
   private def getDefaultFormat(dataType: DT): String =
      // Types not listed here get an empty format string.
      dataType match {
         case Data.IsoLocalTimeType => "hh:mm:ss"
         case Data.IsoLocalDateType => "yy-mm-dd"
         case Data.TimestampType => "yy-mm-dd hh:mm:ss"
         case Data.DoubleType => "0.0#" 
         case Data.DecimalType => "0.0#"
         case _ => ""
      }

   // Checks that the format suits the data type; other data types accept any format.
   private def isValidFormat(format: String, dataType: DT): Boolean =
      // Timestamps accept a date, time or date-time format, and all four numeric types need a
      // numeric format.
      dataType match {
         case Data.IsoLocalTimeType => FormatHelper.isTimeFormat(format)
         case Data.IsoLocalDateType => FormatHelper.isDateFormat(format)
         case Data.TimestampType => FormatHelper.isDateFormat(format) || 
                                    FormatHelper.isTimeFormat(format) || 
                                    FormatHelper.isDateTimeFormat(format)
         case Data.Int32Type => FormatHelper.isNumericFormat(format)
         case Data.Int64Type => FormatHelper.isNumericFormat(format)
         case Data.DoubleType => FormatHelper.isNumericFormat(format)
         case Data.DecimalType => FormatHelper.isNumericFormat(format)
         case _ => true
      }

   private def lookupFormatCode(xlsxStandardFormat: String): Int =
      // Resolves the format string to a numeric index through the builder's data formats.
      xBuilder.dataFormats.getFormat(xlsxStandardFormat)
}
