/*
 * Builds an Excel workbook in memory with Apache POI: a builder owns one workbook, creates sheets
 * on it wrapped as XlsxSheet, keeps style caches keyed by measure or by style map with cell
 * properties, and serializes everything through getBytes. The companion holds the value types
 * describing export context, cells and measures.
 */
package ambience.adhocreport.`export`.xlsx

import java.io.ByteArrayOutputStream

import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.{CellProperties, MeasureInfo}
import ambience.adhocreport.`export`.xlsx.builder.drilldown.DrillDownLink
import ambience.adhocreport.CellType
import collection.mutable.HashMap
import com.alvator.coredata.Data
import com.alvator.vdom.VNode
import org.apache.poi.xssf.usermodel._

object XlsxBuilder {

  final case class XlsxContext(vNode: VNode, exportCxt: ExportXlsx.Context,
    dLinkOpt: Option[DrillDownLink])

  final case class CellProperties(dataType: Data.Type = Data.StringType,
    align: String = "Left", format: String = "", cellType: CellType = CellType.Text)

  /**
   * Case-class equality over every field lets a MeasureInfo key the cellStyles map, so measures
   * with identical settings share one style.
   */
  final case class MeasureInfo(column: String, label: String, op: String = "count",
    alignment: String = "left", suffix: String = "", format: String = "",
    exponentformat: String = "",
    calculation: String = Calculation.Normal)

  /**
   * Plain strings rather than an enum, so calculation values compare by string equality.
   */
  object Calculation {
    val Normal = "Normal"
    val RatioOfColumn = "%Column"
    val RatioOfRow = "%Row"
  }

}

class XlsxBuilder {

  val wb = new XSSFWorkbook()

  val cellStyles = new HashMap[MeasureInfo, XSSFCellStyle]()

  /**
   * The cell styles XlsxStyleBuilder made, by style map and cell properties, and their left-aligned
   * copies by style index.
   */
  val cellStyleCache = new HashMap[(Map[String, String], CellProperties), XSSFCellStyle]()
  val leftAlignedStyles = new HashMap[Short, XSSFCellStyle]()

  val dataFormats = wb.createDataFormat()

  val colorMap = wb.getStylesSource.getIndexedColors

  /**
   * Each call adds a sheet to the same workbook, and POI rejects a duplicate sheet name with an
   * exception.
   */
  def newSheet(sheetName: String) = new XlsxSheet(wb.createSheet(sheetName))

  // Writes the workbook out and closes it; the builder is not usable afterwards.
  def getBytes = {
    // The whole workbook is buffered in memory before its bytes are copied out.
    val baos = new ByteArrayOutputStream
    wb.write(baos)
    wb.close
    baos.toByteArray
  }

}
