/*
 * Classifies an uploaded file as JSON, CSV, XLSX, BSON or unknown by probing its content. detect
 * first rejects content that opens like XML, then works on a gunzipped temporary copy when
 * GzipHelper produces one, and hands the file to run. run picks one probe by filename extension,
 * or else chains the probes with orElse in the order JSON, CSV, XLSX, BSON. Probes report failure
 * as None rather than throwing, which is what lets them chain.
 */
package ambience.ie.importdata

import ambience.ie.FileUploadUtil
import ambience.ie.importdata.Util.openXSLXWorkbook
import ambience.ie.importdata.store.BSONStore
import com.alvator.arch.{
  ARM,
  FileDataBytes,
  FullDataBytes,
  LoggingHelper2,
  NoDataBytes
}
import com.alvator.gravity.Gravity.FileUploadItem
import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException
import org.apache.poi.ss.usermodel.Workbook

import java.io.*
import java.nio.charset.{MalformedInputException, UnmappableCharacterException}
import scala.jdk.CollectionConverters.*

object ImportTypeDetector extends LoggingHelper2 {

  case class ImportTypeInfo(importType: ImportType)

  sealed trait ImportType

  case object BSON extends ImportType {
    override def toString: String = "bson"
  }

  /**
   * isArray is true when the trimmed head starts with '[', meaning records sit inside a top-level
   * array.
   */
  case class JSON(isArray: Boolean) extends ImportType {
    override def toString: String = "json"
  }

  case object CSV extends ImportType {
    override def toString: String = "csv"
  }

  case object XLSX extends ImportType {
    override def toString: String = "xlsx"
  }

  /**
   * Renders as "xlsx" just like XLSX, so only a match on the type tells them apart. testXLSX
   * returns it when opening the workbook throws OLE2NotOfficeXmlFileException or
   * NullPointerException.
   */
  case object XLSXCantDecrypt extends ImportType {
    override def toString: String = "xlsx"
  }

  case object Unknown extends ImportType {
    override def toString: String = "unknown"
  }

  object InvalidImportTypeTests:
    val XMLSTART     = "<?xml"
    val DOCTYPESTART = "<!DOCTYPE"
    val testList     = List(XMLSTART, DOCTYPESTART)

  def detect(file: FileUploadItem, password: Option[String]): ImportTypeInfo =
    // The XML check runs on the raw bytes, before any gunzip.
    if testImportTypeInvalid(file) then ImportTypeInfo(Unknown)
    else
      GzipHelper.unzipIfNecessary(file) match
        case Some(gunzipPath) =>
          try
            // The copy keeps the original filename, so run still selects its probe by the uploaded
            // name's extension.
            val file2 = file.copy(data = FileDataBytes(gunzipPath.toFile))
            ImportTypeInfo(
              run(file2, password) match {
                case Some(it) => it
                case None =>
                  // When the extension matched a probe that then failed, run tries nothing else,
                  // so BSON gets one more attempt here. Ungzipped files get no such retry.
                  testBSON(file2).getOrElse(Unknown)
              }
            )
          finally {
            log.info(s"reclaiming ${gunzipPath}")
            // Sits in finally so the temporary file is removed even when a probe throws.
            gunzipPath.toFile.delete()
          }
        case None => ImportTypeInfo(run(file, password).getOrElse(Unknown))

  def run(file: FileUploadItem, password: Option[String]): Option[ImportType] = {
    // the file extension selects the test; without a known extension every test is tried in turn
    if (file.filename.endsWith(".json") || file.filename.endsWith(".jsonl"))
      testJSON(file)
    else if (file.filename.endsWith(".xlsx"))
      testXLSX(file, password)
    else if (file.filename.endsWith(".csv"))
      testCSV(file)
    else if (file.filename.endsWith(".bson"))
      testBSON(file)
    else
      testJSON(file)
        .orElse(
          testCSV(file)
        )
        .orElse(
          testXLSX(file, password)
        )
        .orElse(
          testBSON(file)
        )
  }

  def testImportTypeInvalid(file: FileUploadItem): Boolean = {
    log.info("Test for ImportType Invalid")
    try
      // Only the first 100 bytes are examined, trimmed so leading whitespace before "<?xml" still
      // matches. Any other exception counts as invalid, making detect return Unknown.
      val head = new String(file.data.bytes.take(100), "UTF-8").trim
      import InvalidImportTypeTests.*
      testList.exists { is =>
        head.startsWith(is)
      }
    catch {
      case _: MalformedInputException => false
      case _: UnmappableCharacterException =>
        false
      case ex: Exception => {
        log.info("Test for ImportType Invalid failed " + ex.getMessage)
        true
      }
    }
  }

  def testCSV(file: FileUploadItem): Option[ImportType] = {
    log.info("Test for CSV")
    // At most 100 KiB is parsed. The BOM is stripped so that it doesn't end up in the first header
    // name.
    val bais = new ByteArrayInputStream(getHeadBytes(file, 102400))
    val bis = new BOMInputStream.Builder()
      .setInputStream(bais)
      .get()
    val in = new InputStreamReader(new BufferedInputStream(bis), "UTF-8")
    try
      // The first record becomes the header, so "a,b" on line one yields the names a and b.
      val csvFormat = CSVFormat.Builder
        .create(CSVFormat.RFC4180)
        .setHeader()
        .setSkipHeaderRecord(true)
        .setIgnoreSurroundingSpaces(true)
        .build()
      val parser  = csvFormat.parse(in)
      val headers = parser.getHeaderMap.asScala.keys.toList
      if (headers.isEmpty)
        log.info("CSV header empty")
        None
      else if (headers.exists { badCSVChars })
        log.info("CSV header contains bad characters, probably not real CSV")
        None
      else Some(CSV)
    catch {
      case ex: Exception => {
        log.info("Test for CSV failed " + ex.getMessage)
        None
      }
    } finally in.close()
  }

  def badCSVChars(s: String): Boolean = {
    s.filterNot(_.isWhitespace).exists(_ < ' ')
  }

  def testJSON(file: FileUploadItem): Option[ImportType] = {
    val head = new String(getHeadBytes(file, 100), "UTF-8").trim
    if (!testJsonStart(head)) None
    else Some(JSON(head.startsWith("[")))
  }

  def testJsonStart(head: String): Boolean = {
    // && binds tighter than ||. "[ {" passes, "[1,2]" fails, and an empty head fails.
    head.startsWith("{") ||
    head.startsWith("[") && head.substring(1).trim.startsWith("{")
  }

  def testXLSX(
    file: FileUploadItem,
    password: Option[String]
  ): Option[ImportType] = {
    log.info("Test for XLSX")
    FileUploadUtil.withFile(file) { xlsx =>
      try
        val wb: Workbook = openXSLXWorkbook(xlsx, password)
        try
          // Sheet 0 is fetched as a check that the workbook is usable. Zero sheets raise
          // IllegalArgumentException, which is logged at info and gives None, while other
          // exceptions are logged at error.
          val num          = wb.getNumberOfSheets
          if (num < 1)
            throw new IllegalArgumentException("No XLSX sheets found")
          wb.getSheetAt(0)
        finally wb.close()
        Some(XLSX)
      catch {
        case ofx: OLE2NotOfficeXmlFileException => Some(XLSXCantDecrypt)
        case npe: NullPointerException => Some(XLSXCantDecrypt)
        case ex: IllegalArgumentException => {
          log.info("Test for XLSX failed " + safeMsg(ex))
          None
        }
        case ex: Exception => {
          log.error("Test for XLSX failed " + safeMsg(ex), ex)
          None
        }
      }
    }
  }

  /**
   * getMessage may return null, which is mapped to "".
   */
  def safeMsg(e: Exception): String = Option(e.getMessage).getOrElse("")

  def testBSON(file: FileUploadItem): Option[ImportType] = {
    log.info("Test for BSON")
    try
      val bytes = file.data.bytes
      // Reads the whole content, trying a single document of records first and then an array. If
      // neither applies, the throw is caught below and gives None.
      BSONStore
        .recordsInDocument(bytes)
        .orElse(BSONStore.recordsInArray(bytes))
        .getOrElse(throw new RuntimeException("Can't infer bson structure"))
      Some(BSON)
    catch {
      case ex: Exception =>
        log.info("Test for BSON failed " + ex.getMessage)
        None
    }
  }

  def getHeadBytes(file: FileUploadItem, len: Int): Array[Byte] = {
    file.data match
      case NoDataBytes => NoDataBytes.bytes
      case FullDataBytes(bytes) =>
        bytes.take(len)
      case FileDataBytes(file) =>
        ARM.run { l =>
          val chunk  = new Array[Byte](len)
          val fis    = l.manage(new FileInputStream(file))
          // A single read may return fewer than len bytes. On an empty file it returns -1, and
          // take(-1) yields an empty array.
          val actual = fis.read(chunk)
          chunk.take(actual)
        }
  }

}
