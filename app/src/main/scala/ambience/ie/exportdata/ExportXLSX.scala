/*
 * Streams the documents of an export aggregation into an XLSX workbook and then writes the
 * workbook to a temp file, with one row per document and one cell per requested column. run drives
 * the stream and passes each document to add. add gets its row from createRow, which rolls over to
 * a new sheet with its own header once the current sheet is full. The row counter, current sheet
 * and workbook are shared mutable state, and run closes the workbook, so each instance handles one
 * export.
 */
package ambience.ie.exportdata

import ambience.exportdata.ExportInfo
import ambience.ie.exportdata.ExportHandler.ExportFileInfo
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Schema
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import org.apache.poi.xssf.streaming.{SXSSFCell, SXSSFRow, SXSSFSheet, SXSSFWorkbook}
import org.bson._
import org.mongodb.scala.bson.BsonNull
import org.mongodb.scala.Document

import java.io._

class ExportXLSX(uuid: String, sheetName: String, schema: Schema, cols: List[String])
  extends ExportBuilder with LoggingHelper2 {

  /**
   * A sheet holds at most 1,048,576 rows, so row indices run from 0 to this value, header
   * included.
   */
  val ROW_LIMIT: Int = 1048576 - 1

  private val colArray: Array[String] = cols.toArray
  private val colCount: Int           = colArray.length
  /**
   * Column names containing a dot are flagged so that getDocValue is told to treat them as nested
   * paths.
   */
  private val isNested: Array[Boolean] = colArray.map(x => x.contains("."))

  /**
   * Keeps the last 100 rows in memory and flushes older rows to temp files, which are compressed
   * here.
   */
  private val workbook: SXSSFWorkbook = new SXSSFWorkbook(100)
  workbook.setCompressTempFiles(true)
  /**
   * Must be declared before sheet, because creating the first sheet writes the header and raises
   * this counter to 1.
   */
  private var nextRow: Int = 0
  private var sheet = createSheet()

  //------------------------------------------------------------------
  // Public stuff
  //------------------------------------------------------------------

  override val ext: String = "xlsx"

  override def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] = {
    val path = createTempFile(ext)

    log.info(s"[$uuid] Exporting xslx to temp file: $path")
    val result = exportDB.getAggregate(info)
      .map(add)
      .completedL

    result.map(_ => {
      log.infoElapsedTime(s"[$uuid] Writing to disk $path") {
        val fos = new BufferedOutputStream(new FileOutputStream(path.toFile))
        try {
          workbook.write(fos)
          fos.flush()
        } finally fos.close()
      }
      workbook.close()

      log.info(s"[$uuid] Writing to disk $path finished")
      Right(buildFileInfo(info.exportId, path))
    })
      .onErrorRecover { case x =>
        log.error(s"[$uuid] Error in run: $x", x)
        // dispose removes the temp files that hold flushed rows.
        workbook.dispose()
        workbook.close()
        Left("Error in ExportXLSX.run")
      }
  }

  def add(doc: Document): Unit = {
    val row = createRow()

    for (i <- 0 until colCount) {
      // A field that is absent becomes BsonNull, which setCellValue writes as a null string.
      val item = getDocValue(isNested(i), colArray(i), doc).getOrElse(BsonNull())
      setCellValue(row.createCell(i), item)
    }
  }

  // Starts a new sheet once the current one is full
  private def createRow(): SXSSFRow = {
    // Fires when nextRow reaches 1,048,576. Resetting it to 0 first lets the new header take row
    // 0, so data resumes at row 1.
    if (nextRow > ROW_LIMIT) {
      nextRow = 0
      sheet = createSheet()
    }

    val row = sheet.createRow(nextRow)
    nextRow += 1
    row
  }

  def createSheet(): SXSSFSheet = {

    // Create the next sheet
    val sn = sheetName.replace(":", " ")
    val sheetNo = workbook.getNumberOfSheets
    // Counts the sheets before this one is created, so the first keeps the plain name and later
    // ones become, for example, "Sales 1" and "Sales 2".
    val postfix = if (sheetNo == 0) "" else s" $sheetNo"
    val name = s"$sn$postfix"
    log.info(s"[$uuid] creating sheet $name")
    val sheet = workbook.createSheet(name)
    sheet.setDefaultColumnWidth(12)

    // Set sheet header
    setSheetHeader(sheet)

    sheet
  }
  def setSheetHeader(sheet: SXSSFSheet): Unit = {
    val header = sheet.createRow(0)
    nextRow += 1

    cols.zipWithIndex.foreach { i =>
      val (f, i1) = i
      header.createCell(i1).setCellValue(f)
    }
  }

  def setCellValue(cell: SXSSFCell, bv: BsonValue): Unit = bv match {
    case v: BsonString =>
      cell.setCellValue(v.getValue)
    case o: BsonDocument =>
      // Documents, arrays and binaries are written as size summaries: a document with 3 fields
      // shows Object{3 fields}.
      cell.setCellValue(s"Object{${o.values().size()} fields}")
    case v: BsonDouble =>
      cell.setCellValue(v.getValue)
    case v: BsonInt32 =>
      // Numeric cells hold doubles, so integer types are widened to double.
      cell.setCellValue(v.getValue.toDouble)
    case v: BsonInt64 =>
      cell.setCellValue(v.getValue.toDouble)
    case v: BsonDateTime =>
      cell.setCellValue(BsonUtils.timestampAsString(v.getValue))
    case v: BsonBoolean =>
      cell.setCellValue(v.getValue)
    case v: BsonDecimal128 =>
      cell.setCellValue(v.getValue.bigDecimalValue().doubleValue())
    case v: BsonObjectId =>
      cell.setCellValue(v.getValue.toHexString)
    case v: BsonArray =>
      cell.setCellValue(s"Array[${v.getValues.size()}]")
    case v: BsonBinary =>
      cell.setCellValue(s"[${v.getData.length} bytes]")
    case _: BsonNull =>
      cell.setCellValue(null: String)
    case _ =>
      cell.setCellValue(null: String)
    // ::TODO:: BsonRegEx, BsonSymbol, BsonUndefined
  }
}
