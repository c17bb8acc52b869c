/*
 * Collects pushed data records into an in-memory XLSX workbook, then writes it to a given stream
 * or a URL-derived file, optionally encrypted with a password. Calls follow a push sequence:
 * startData records the schema, startGroup and endGroup keep a stack of open groups and may open a
 * new sheet at the configured level, processRecord appends one row, and endData serializes the
 * workbook. Sheet names come from a template whose keys Lookup resolves against the group stack;
 * the result is then sanitized and deduplicated. Rows past MaxRows spill onto a fresh sheet. Cell
 * styles come from config, from schema Format attributes through a cache, or from column-type
 * defaults.
 */
package com.alvator.data2.output

import java.io._
import java.nio.file.Files
import java.util.Date

import com.alvator.arch.job.JobLogging
import com.alvator.arch.param.Template
import com.alvator.arch.{ARM, Elixir, LoggingHelper, richWrapper}
import com.alvator.data.RichSchema._
import com.alvator.data2._
import com.alvator.data2.attributes.Format
import com.alvator.data2.datasource.composite.{DataStore => CompositeDataStore}
import com.alvator.opc.DateTimeUtil
import com.typesafe.config.Config

import org.apache.poi.openxml4j.opc.{OPCPackage, PackageAccess}
import org.apache.poi.poifs.crypt.{ EncryptionInfo, EncryptionMode }
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.xssf.usermodel._

class XlsxDataStore2 extends ScalaDataStore with LoggingHelper {
  
  /**
   * Config is resolved at construction, and the settings below are read eagerly, so a missing key
   * fails when the store is built rather than when it writes.
   */
  val config = Elixir.get(classOf[Config])
  
  /**
   * Every sheet and row stays in memory until endData serializes the workbook.
   */
  private val workbook     = new XSSFWorkbook()
  
  val MaxRows = config.getInt("elixir.data.store.xlsx.max-rows")
  
  val DoubleFormatString = config.getString("elixir.data.store.xlsx.format.double")
  val TimestampFormatString = config.getString("elixir.data.store.xlsx.format.timestamp")
    
  /**
   * These shared styles are created once per store; the Int overloads pass built-in format ids
   * straight to setDataFormat.
   */
  val DefaultDoubleFormat = buildStyle(DoubleFormatString)
  val DefaultLongFormat = buildStyle(1)
  val DefaultDateFormat = buildStyle(14)
  val DefaultTimeFormat = buildStyle(20)
  val DefaultTimestampFormat = buildStyle(TimestampFormatString)
  
  private var url: String = null
  private var datastore: CompositeDataStore = null
  private var dsName: String = null
  private var outputStream: Option[OutputStream] = None
  private var context: Option[PushContext] = None
  private var schema: DataSchema = null
  private var sheetName: Template = Template("Sheet1")

  private var optSheet: Option[XSSFSheet]   = None
  private var sheetNames = new collection.mutable.HashSet[String]()
  /**
   * Zero-based index of the next row on the current sheet; it is reset whenever a new sheet is
   * opened.
   */
  private var row = 0
  
  /**
   * A sheet opens when a group whose level equals this value minus one starts, so the default of 1
   * gives one sheet per level-0 group.
   */
  private var groupedSheetsLevel = 1
  private var firstRowHeader = false
  
  private var groupStack = new collection.mutable.Stack[DataGroup]
  
  private var optPassword: Option[String] = None
  
  private val formatStyles = new collection.mutable.HashMap[String, XSSFCellStyle]()
  
  /**
   * Only IDataSource is supported; any other class yields null.
   */
  def getAdapter[T](cls: Class[T]): T = if (cls == classOf[IDataSource]) cls.cast(new DSWrapper(this)) else null.asInstanceOf[T]
  
  def setOutputStream(os: OutputStream) = outputStream = Some(os)    
  def setContext(cxt: PushContext) = context = Some(cxt)
    
  def getName() = dsName
  def setName(n: String) = dsName = n
    
  def setURL(u: String) = url = u   
  def getURL() = url

  /**
   * Option maps a null password to None, so getPassword then returns an empty string.
   */
  def setPassword(p: String) = optPassword = Option(p)
  def getPassword() = optPassword.getOrElse("")
  
  def setSheetName(sn: String)  = sheetName = Template(sn)
  
  def getSheetGroupLevel() = groupedSheetsLevel
  def setSheetGroupLevel(level: Int) = groupedSheetsLevel = level

  def isFirstRowHeader() = firstRowHeader  
  def setFirstRowHeader(b: Boolean) = firstRowHeader = b

  def getDataStore(): CompositeDataStore = datastore
  def setDataStore(store: CompositeDataStore) = datastore = store
    
  /**
   * The schema must be set before headers or rows are written, because output and outputHeader
   * read it.
   */
  def startData(src: IDataSource) = schema = src.getSchema
  
  def startGroup(group: DataGroup) = {
    // The push comes before name substitution so that Lookup can already see the new group's name.
    groupStack.push(group)
    if (group.getLevel == groupedSheetsLevel - 1) {
      val sn = ensureUnique(ensureValidChars(sheetName.substitute(Lookup.lift)))
      sheetNames.add(sn)      
      val sheet = workbook.createSheet(sn)
      optSheet = Some(sheet)
      row = 0
      outputHeader(sheet)
    }    
  }
  
  /**
   * When no group has opened a sheet, for ungrouped data or after the row limit, one is created
   * here on demand. Returns false to stop the push if the context is aborted or writing throws;
   * the exception is logged, not rethrown.
   */
  def processRecord(record: DataRecord): Boolean = {
    val sheet: XSSFSheet = 
      optSheet match {
        case Some(s) => s
        case None => {
          val sn = ensureUnique(ensureValidChars(sheetName.substitute(Lookup.lift)))
          sheetNames.add(sn)  
          val s = workbook.createSheet(sn)
          optSheet = Some(s)
          row = 0
          outputHeader(s)
          s
        }
      }
    
    try {
      output(sheet, record.getData)      
      context match {
        case Some(cxt) => !cxt.isAborted
        case None => true
      }
    } catch {
      case ex: Exception => { 
        log.error(s"Error processing record $row: $ex", ex)
        false
      }
    }
  }
  
  /**
   * Popping leaves the current sheet open, so later records keep going to it until another group
   * opens a sheet.
   */
  def endGroup(group: DataGroup): Unit = groupStack.pop()
  
  /**
   * A stream set by setOutputStream wins and is not closed here; otherwise the URL is substituted
   * through the context, given an .xlsx suffix, opened, and closed. IOExceptions are wrapped in
   * DataException.
   */
  def endData(src: IDataSource): Unit = {
    try {    
      outputStream match {
        case Some(os) => outputToOs(os)
        case None => {
          context match {
            case Some(cxt) => {
              val urlString = withExt(cxt.substitute(url), ".xlsx")
              val os = OutputHandler.getOutputStream(urlString, false)
              try {
                outputToOs(os)
              } finally {
                os.close()
              }
            }
            case None => throw new IllegalStateException("Context undefined")
          }
        }   
      }   
    } catch {
      case ex: IOException => throw new DataException(s"Error opening output file: $ex", ex)
    }
  }
  
  /**
   * Gathers the parameters referenced by the URL template and, if present, the password template.
   */
  def getParameters() = {
    val map = new ArgumentMap
    map.extractParameters(url)
    optPassword.foreach(map.extractParameters(_))
    map.getParameters()
  }
  
  /**
   * The header goes through output, so it takes row 0 and counts toward MaxRows.
   */
  def outputHeader(sheet: XSSFSheet) = {
    if (firstRowHeader) {
      output(sheet, schema.items.map(_.name).toArray)
    }
  }
  
  /**
   * When row reaches MaxRows the record is not written here; it is sent back through
   * processRecord, which opens a new sheet. With MaxRows 3 and a header, the new sheet gets rows 1
   * and 2 of data, and the third data record lands on row 1 of a second sheet under its own
   * header.
   */
  def output(sheet: XSSFSheet, data: Array[Object]): Unit = {
    if (row < MaxRows) {
      val newRow = sheet.createRow(row)
      data.zipWithIndex.foreach { case (field: Any, i: Int) => {    
        val cell = newRow.createCell(i)
        field match {
          case s: String => cell.setCellValue(s)
          case n: Number => {
            val d = n.doubleValue
            // NaN has no Excel numeric value, so it is written as an empty string.
            if (d.isNaN) {
              cell.setCellValue("")
            } else {
              cell.setCellValue(d)
              
              // Use the default Excel format for the field type
              val dt = schema.getColumnType(i)    			  
              // A column's Format attribute takes precedence; otherwise DOUBLE and DECIMAL columns
              // get the double style, and every other numeric type gets the long style.
              val style = buildStyle(schema.getColumn(i)).getOrElse {
                if ((dt == DataType.DOUBLE) || (dt == DataType.DECIMAL)) DefaultDoubleFormat
                else DefaultLongFormat
              }
              cell.setCellStyle(style)
            }
            
          } 
        // Dates become numeric cell values through DateTimeUtil, chosen by column type, and the
        // matching style decides how they display.
        case d: Date => {
            // Convert from Date back for proper Excel formatting
          
            val dt = schema.getColumnType(i)
            if (dt == DataType.DATE) {
              val days = DateTimeUtil.getDaysSince1900(d)
              cell.setCellValue(days)
              val style = buildStyle(schema.getColumn(i)).getOrElse(DefaultDateFormat)
              cell.setCellStyle(style)
            } else if (dt == DataType.TIME) {
              val secs = DateTimeUtil.getTimeSinceMidnight(d)
              cell.setCellValue(secs)
              val style = buildStyle(schema.getColumn(i)).getOrElse(DefaultTimeFormat)
              cell.setCellStyle(style)					
            } else if (dt == DataType.TIMESTAMP) {
              val ts = DateTimeUtil.getTimestamp(d)
              cell.setCellValue(ts)
              val style = buildStyle(schema.getColumn(i)).getOrElse(DefaultTimestampFormat)
              cell.setCellStyle(style)					
            } else {
              cell.setCellValue(s"Unexpected date: $d")
            }            
        }
        case b: Boolean => cell.setCellValue(b)
        // Any other value is turned into text with the schema's formatter for that column type.
        case default => {
          // Convert using the standard formatter for the column
          val s = schema.format(schema.getColumnType(i), field)
          cell.setCellValue(s)
        }
      }
      }}

      row += 1
    } else {
      // Reached the row limit for one sheet. Reset sheet to process another.
      optSheet = None
      row = 0 
      
      // The data is rewrapped as a record so processRecord can open the next sheet and write it
      // there.
      val rec = new DataRecord(schema, data)
      processRecord(rec)
    }
  }
  
  private def withExt(name: String, ext: String) = if (!name.endsWith(ext)) name + ext else name
  
  /**
   * Sheet names must be unique; a clash appends an increasing counter while keeping the name
   * within 31 characters. A trailing "1" is dropped first, so if "Sheet1" is taken, it tries
   * "Sheet1" and then "Sheet2".
   */
  private def ensureUnique(s: String): String = {

    if (!sheetNames.contains(s)) s
    else {

      val buff = if (s.endsWith("1")) s.substring(0, s.length - 1) else s

      var idx = 1
      var test = buff.take(31 - idx.toString.length) + idx

      while (sheetNames.contains(test)) {
        idx += 1
        test = buff.take(31 - idx.toString.length) + idx
      }

      test
    }
  }

  private def ensureValidChars(name: String): String = {  
    // These characters are replaced, and the name truncated to 31 characters, so that createSheet
    // accepts it.
    val ret = name.replace('/', '_')
      .replace('\\', '_')
      .replace('?', '_')
      .replace('*', '_')
      .replace('[', '_')
      .replace(']', '_')
      .replace(':', '_')
      .replace('{', '_')

    if (ret.length > 31) ret.substring(0, 31) else ret
  }

  
  /**
   * Resolves template keys against the group stack, where index 1 is the most recently pushed
   * group. With "Region=East" then "Year=2020" pushed, "1" gives "2020", "2" gives "East", and "*"
   * gives "2020_East". Other keys are left undefined.
   */
  object Lookup extends PartialFunction[String, String] {
    def isDefinedAt(key: String): Boolean = {
      if (key == "*") true
      else key.toOptInt.isDefined
    }
    def apply(key: String): String = {
      if (key == "*") {
        val sz = groupStack.size
        (1 to sz).flatMap(getGroup(_)).mkString("_")
      } else {
        // A numeric key whose group value is "Null" falls back to the key text itself.
        key.toOptInt.flatMap(i => getGroup(i)).getOrElse(key)
      }
    }
    protected def getGroup(idx: Int): Option[String] = {
      // An index outside the stack resolves to the number itself.
      if (idx <= 0 || idx > groupStack.size) {
        Some(String.valueOf(idx))
      } else {
        val g = groupStack(idx - 1)
        val name = g.getName
        // Takes the text after the first '='; a name without '=' is used whole, because indexOf
        // returns -1.
        val test = name.substring(name.indexOf("=") + 1).trim
        if ("Null" == test) None
        else Some(test)
      }
    }
  }

  /**
   * Each call creates a new workbook style, so callers reuse the resulting instance.
   */
  private def buildStyle(s: String): XSSFCellStyle = {
    val cellStyle = workbook.createCellStyle()
    val createHelper = workbook.getCreationHelper
    cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(s))
    cellStyle
  }
  
  private def buildStyle(id: Int): XSSFCellStyle = {
    val cellStyle = workbook.createCellStyle()
    cellStyle.setDataFormat(id)
    cellStyle
  }
  
  private def buildStyle(si: SchemaItem): Option[XSSFCellStyle] =
    // Styles are cached by format string, so columns with the same Format share a single workbook
    // style.
    Option(si.attrs.getAttribute(classOf[Format])).map(fa => formatStyles.getOrElseUpdate(fa.getFormat, buildStyle(fa.getFormat)))
  
  
  /**
   * A context is required even without a password. A non-empty substituted password writes the
   * workbook to a temp file, encrypts it there, and copies the result to the stream.
   */
  private def outputToOs(os: OutputStream): Unit = {
    context match {
      case Some(cxt) => {
        val password = optPassword.map(p => cxt.substitute(p).trim).getOrElse("")
        if (password != "") {
          val tempFile = File.createTempFile("tmp-", ".xlsx")
          ARM.run(arm => {
            val out = arm.manage(new BufferedOutputStream(new FileOutputStream(tempFile)))
            workbook.write(out)
          })
          encryptFile(tempFile, password)
          ARM.run(arm => Files.copy(tempFile.toPath, os))
          tempFile.delete
        } else {
          workbook.write(os)
        }      
      }
      case None => throw new IllegalStateException("Context undefined")
    }
  }

  /**
   * Same password handling as outputToOs, but writes to the file directly, then logs its final
   * path and size.
   */
  private def outputToFile(f: File): Unit = {
    context match {
      case Some(cxt) => {
        val password = optPassword.map(p => cxt.substitute(p).trim).getOrElse("")
        if (password != "") {
          ARM.run(arm => {
            val out = arm.manage(new BufferedOutputStream(new FileOutputStream(f)))
            workbook.write(out)
          })
          encryptFile(f, password)
        } else {
          ARM.run(arm => {
            val out = arm.manage(new BufferedOutputStream(new FileOutputStream(f)))
            workbook.write(out)
          }) 
        }
        JobLogging.info("XLSX", "File written to " + f.getCanonicalPath + " size " + f.length + " bytes")
      }
      case None => throw new IllegalStateException("Context undefined")
    }
  }

  /**
   * Uses agile encryption: the package is saved through the encryptor into a POIFS container, the
   * container is written to a second temp file, and that file replaces the source. Errors are
   * logged and rethrown.
   */
  def encryptFile(file: File, password: String): Unit = {
    JobLogging.info("XLSX", "Encrypting file from source " + file.length + " bytes")
    try {
      val fs = new POIFSFileSystem
      val info = new EncryptionInfo(EncryptionMode.agile)
      val enc = info.getEncryptor
      enc.confirmPassword(password)
      ARM.run(arm => {
        val opc = arm.manage(OPCPackage.open(file, PackageAccess.READ_WRITE))
        val os = arm.manage(enc.getDataStream(fs))
        opc.save(os)
      })
      val encryptedFile = File.createTempFile("tmp-", ".xlsx")
      ARM.run(arm => {
        val fos = arm.manage(new FileOutputStream(encryptedFile))
        fs.writeFilesystem(fos)
      })
      file.delete
      encryptedFile.renameTo(file)
      JobLogging.info("XLSX", "Encryption complete.")
    } catch {
      // Errors are logged, then rethrown, so the caller does not continue with the file.
      case ex: Exception => {
        JobLogging.error("XLSX", "Encryption error: " + ex, ex)
        throw ex
      }
    }
  }
}
