/*
 * Builds a one-sheet xlsx workbook with a header row of column labels and one string-valued row
 * per document. Rows are created through `createRow`, which advances a shared row counter.
 * `buildSource` sizes the columns, writes the workbook to a temporary file and closes it. It then
 * streams the file and deletes it afterward.
 */
package ambience
package datasets

import java.io.{BufferedOutputStream, FileOutputStream}
import java.nio.file.Files

import com.alvator.arch.{DataBytes, MimeTypes}
import com.alvator.coredata.Data
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.streaming.{SXSSFSheet, SXSSFWorkbook}
import org.mongodb.scala.bson.collection.immutable.Document

class ExportXLSX(
  sheetName: String,
  schema: Data.Schema,
  cols: List[ExportColumn]
) extends ExportBuilder {

  implicit val scheduler: Scheduler = Scheduler.global

  private val filePath = Files.createTempFile("export", ".xlsx")

  /**
   * Keeps only the 10 newest rows in memory; older rows are flushed to temporary files and can no
   * longer be edited.
   */
  private val workbook = new SXSSFWorkbook(10)

  workbook.setCompressTempFiles(true)

  /**
   * The characters a sheet name may not contain (: \ / ? * [ ]) become spaces, and a name longer
   * than 31 characters is cut.
   */
  private val sheet: SXSSFSheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName))

  // Tracking must start before any row is flushed, because auto-sizing later can only use widths
  // recorded while rows were still in memory.
  sheet.trackAllColumnsForAutoSizing()

  /**
   * Zero-based index of the next row: the header takes row 0, so the first document lands in row
   * 1.
   */
  private var nextRow = 0

  val contentType: String = MimeTypes.XLSX.value

  val header = createRow()

  cols.map(_.label).zipWithIndex.foreach {
    case (f, i) => header.createCell(i).setCellValue(f)
  }

  def add(doc: Document): Unit = {
    val row = createRow()
    val items = cols.map { col =>
      // Every value is written as text; an absent field gives an empty cell.
      BsonUtils.get(doc, col.field).map(ExportBuilder.format).getOrElse("")
    }
    items.zipWithIndex.foreach {
      case (s, i) => row.createCell(i).setCellValue(s)
    }
  }

  def buildSource(): Observable[Array[Byte]] = {
    // Auto-sizes one column index for each field in the schema.
    schema.fields.indices.foreach(x => sheet.autoSizeColumn(x))
    val fos = new BufferedOutputStream(new FileOutputStream(filePath.toFile))
    workbook.write(fos)
    fos.flush()
    fos.close()
    // closing the workbook removes its temporary row files
    workbook.close()
    DataBytes(filePath.toFile).observable.guarantee(Task(Files.delete(filePath)))
  }

  /**
   * Row numbers come only from here, so header and data rows never overlap.
   */
  private def createRow() = {
    val row = sheet.createRow(nextRow)
    nextRow += 1
    row
  }

}
