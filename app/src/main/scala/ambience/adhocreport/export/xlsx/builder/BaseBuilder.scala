/*
 * Base for XLSX report builders that write extracted cell content into Apache POI cells. Plain and
 * span text become cell values, and link content becomes a hyperlink to another sheet in the same
 * workbook. Image content is not written straight away: it is returned as a CellWithImage result.
 * The caller collects these results and passes them, with the sheet, to handleCellSize to place
 * the images. Subclasses supply the extractor, workbook builder and export context.
 */
package ambience.adhocreport.`export`.xlsx.builder

import ambience.adhocreport.Model
import ambience.adhocreport.`export`.{ExportXlsx, Style}
import ambience.adhocreport.`export`.xlsx.RowExtract.{BaseCellContent, BaseRow, CellContent, CellContentImage, CellContentLink, CellContentSpan}
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder._
import ambience.adhocreport.`export`.xlsx.builder.util.{XlsxColorUtil, XlsxImageUtil, XlsxStyleBuilder}
import ambience.adhocreport.`export`.xlsx.{XlsxBuilder, XlsxRow, XlsxSheet}
import ambience.adhocreport.report.ReportUtil
import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFHyperlink, XSSFSheet}

abstract class BaseBuilder {
  /**
   * Read from the project config once, when the builder is created.
   */
  protected val RowPerSheetLimit: Int = Elixir.get[ProjectConfig].pc.getInt("adhoc-report.limit.xlsxRowLimit")

  def getReportBytes: Array[Byte]
  def xlsxCxt: XlsxContext

  protected def Extractor: BaseExtractor
  def xlsxBuilder: XlsxBuilder

  protected def setRowStyles(rowX: XlsxRow, rowStyleMap: Map[String, String]): Unit = {
    // The height is parsed as a number after XlsxColorUtil.removeLetters runs on it; if parsing
    // fails, the row keeps its current height.
    val heightOpt: Option[Double] = rowStyleMap.get(Style.HEIGHT)
      .flatMap(height => XlsxColorUtil.removeLetters(height).toDoubleOption)

    heightOpt.foreach(height => rowX.row.setHeightInPoints(height.toFloat))
  }

  protected def getXlsxStyleBuilder(row: BaseRow, cxt: ExportXlsx.Context): XlsxStyleBuilder = {
    val xStyleCxt: XlsxStyleBuilder.Context = XlsxStyleBuilder.Context(row, cxt, Extractor.AllCellProperties)
    new XlsxStyleBuilder(xStyleCxt, xlsxBuilder)
  }

  protected def setCellContent(cxt: RowContext, cellContent: BaseCellContent, cellX: XSSFCell, cellIdx: Int): CellResult = {
    cellContent match {
      case CellContent(content) =>
        cellX.setCellValue(content)
        CellFinish

      // Only the position is recorded here, so the image can be placed later by handleCellSize.
      case CellContentImage(imageData) => CellWithImage(imageData, CellPosition(cxt.rowIdx, cellIdx))
      case CellContentSpan(s, _)       =>
        cellX.setCellValue(s)
        CellFinish

      // The cell shows cellContent.content, and the hyperlink target is built from the path.
      case CellContentLink(_, path) => setCellWithHyperlink(cellX, cellContent.content, path)
    }
  }

  protected def setCellWithHyperlink(cellX: XSSFCell, value: String, path: Model.Path): CellResult = {

    // Document link to cell A1 of the sheet named by the path values
    def getHyperLink(link: String): XSSFHyperlink = {
      val hyperLink: XSSFHyperlink = xlsxBuilder.wb.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
      hyperLink.setAddress(s"$link!A1")
      hyperLink
    }

    // Path values are joined with "_" and double quotes are dropped, so values a and "b" link to
    // a_b!A1.
    val link = path.values
      .map(ReportUtil.extractString)
      .mkString("_")
      .replace("\"","")

    cellX.setHyperlink(getHyperLink(link))
    cellX.setCellValue(value)
    CellFinish
  }

  def handleCellSize(cellCompletions: List[CellResult], sheet: XSSFSheet): Unit = {

    val cellsWithImage: List[CellWithImage] = cellCompletions.collect { case cellImage: CellWithImage =>
      cellImage
    }

    // Images are grouped by column, but each one is still placed on its own; CellFinish results
    // are ignored.
    val imagesCols: Map[Int, List[CellWithImage]] = cellsWithImage.groupBy(_.cellPos.col)

    for {
      (_, cells) <- imagesCols
    } cells.foreach { cell =>
      val cxt = XlsxImageUtil.Context(cell, xlsxCxt.exportCxt, sheet, xlsxBuilder.wb)
      XlsxImageUtil.setImageCell(cxt)
    }
  }
}

object BaseBuilder {
  final case class RowContext(sheetX: XlsxSheet, row: BaseRow, rowIdx: Int) {
    /**
     * Looks the row up again on every call, using rowIdx.
     */
    def rowX: XlsxRow = sheetX.getRow(rowIdx)
  }

  final case class CellPosition(row: Int, col: Int)

  sealed trait CellResult
  object CellFinish                                                    extends CellResult
  final case class CellWithImage(imageData: String, cellPos: CellPosition) extends CellResult

}
