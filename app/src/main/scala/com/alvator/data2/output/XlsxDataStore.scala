/*
 * Collects data records into an in-memory workbook and writes it out as xlsx when the data ends.
 * The data source drives the calls: startData takes the schema, and startGroup/endGroup keep a
 * stack of open groups. A group at the configured level opens a new sheet. processRecord turns
 * each field into a typed cell, and endData writes the workbook to the given stream or to a file
 * named by the URL. Sheet names come from a template whose keys Lookup fills from the group stack,
 * and they are cleaned and made unique. Rows past MaxRows spill onto a fresh sheet.
 */
package com.alvator.data2.output

import java.io.{IOException, OutputStream}
import java.util.Date

import scala.collection.mutable.{HashSet, Stack}

import com.typesafe.config.Config

import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.data.RichSchema._
import com.alvator.data2._
import com.alvator.data2.attributes.Format
import com.alvator.data2.datasource.composite.DataStore
import com.alvator.opc.DateTimeUtil
import com.alvator.opc.xls.style.XF
import com.alvator.opc.xls.{Location, Row, Sheet, Styles, Workbook}

class XlsxDataStore extends ScalaDataStore with LoggingHelper {
  val config = Elixir.get(classOf[Config])

  val MaxRows: Int = config.getInt("elixir.data.store.xlsx.max-rows")

  val DoubleFormatString: String = config.getString("elixir.data.store.xlsx.format.double")
  val TimestampFormatString: String = config.getString("elixir.data.store.xlsx.format.timestamp")

  val DefaultDoubleFormat: Format = new Format(DoubleFormatString)
  val DefaultLongFormat: Format = new Format("0")
  val DefaultDateFormat: Format = new Format("14")
  val DefaultTimeFormat: Format = new Format("21")
  val DefaultTimestampFormat: Format = new Format(TimestampFormatString)

  private var url: String = null
  private var datastore: DataStore = null
  private var dsName: String = null
  /**
   * When set, this stream is used in endData instead of the URL.
   */
  private var outputStream: Option[OutputStream] = None
  private var context: Option[PushContext] = None

  private var schema: DataSchema = null
  private var sheetName: Template = Template("Sheet1")
  private var workbook: Workbook = new Workbook
  private var sheet: Option[Sheet] = None
  /**
   * Every sheet name already used, so ensureUnique never repeats one.
   */
  private var sheetNames = new HashSet[String]
  /**
   * Zero-based index of the next row on the current sheet; it is reset whenever a sheet is opened.
   */
  private var row = 0
  /**
   * A group whose level equals this minus one opens a sheet. With the default 1, each level-0
   * group gets its own sheet; with 2, each level-1 group does.
   */
  private var groupedSheetsLevel: Int = 1
  private var firstRowHeader: Boolean = false
  private var groupStack = new Stack[DataGroup]

  val styles: Styles = workbook.getStyles

  /**
   * Only IDataSource is supported; any other class gets null.
   */
  def getAdapter[T](cls: Class[T]): T = {
    if (cls == classOf[IDataSource]) {
      cls.cast(new DSWrapper(this))
    } else null.asInstanceOf[T]
  }

  def setOutputStream(os: OutputStream): Unit = { outputStream = Some(os) }
  def setContext(cxt: PushContext): Unit = { context = Some(cxt) }

  def getName(): String = dsName
  def setName(n: String): Unit = { dsName = n }

  def setURL(u: String): Unit = { url = u }
  def getURL(): String = url

  def setSheetName(sn: String): Unit = { sheetName = Template(sn) }

  def getSheetGroupLevel(): Int = groupedSheetsLevel
  def setSheetGroupLevel(level: Int): Unit = { groupedSheetsLevel = level }

  def isFirstRowHeader(): Boolean = firstRowHeader
  def setFirstRowHeader(b: Boolean): Unit = { firstRowHeader = b }

  def getDataStore(): DataStore = datastore
  def setDataStore(store: DataStore): Unit = { datastore = store }

  def startData(src: IDataSource): Unit = {
    schema = src.getSchema
  }

  def startGroup(group: DataGroup): Unit = {
    // The group is pushed before the name is built, so the sheet name template can use this
    // group's value.
    groupStack.push(group)

    if (group.getLevel == groupedSheetsLevel - 1) {
      var sn = sheetName.substitute(Lookup.lift)
      sn = ensureUnique(ensureValidChars(sn))
      sheetNames.add(sn)
      sheet = Some(workbook.nextSheet(sn))
      row = 0
      outputHeader()
    }
  }

  def processRecord(record: DataRecord): Boolean = {
    // Opens a sheet lazily when no group has opened one yet, or after output dropped a full sheet.
    if (sheet.isEmpty) {
      var sn = sheetName.substitute(Lookup.lift)
      sn = ensureUnique(ensureValidChars(sn))
      sheetNames.add(sn)
      sheet = Some(workbook.nextSheet(sn))
      row = 0
      outputHeader()
    }

    // Returns false if the context reports an abort or the record fails; otherwise it returns
    // true.
    try {
      output(record.getData)
      context match {
        case Some(cxt) => ! cxt.isAborted
        case None => true
      }
    } catch {
      case ex: Exception =>
        log.error(s"Error processing record $row: $ex", ex)
        false
    }
  }

  def endGroup(group: DataGroup): Unit = {
    groupStack.pop()
  }

  def endData(src: IDataSource): Unit = {
    try {
      outputStream match {
        // An explicit stream takes precedence. Otherwise the URL is substituted through the
        // context and ".xlsx" is added if it is missing; the file stream is registered with ARM.
        case Some(os) => workbook.output(os)
        case None => context match {
          case Some(cxt) =>
            val urlString = withExt(cxt.substitute(url), ".xlsx")

            ARM.run { arm =>
              val os = arm.manage(getOutputStream(urlString))
              workbook.output(os)
            }

          case None => throw new IllegalStateException("Context undefined")
        }
      }
    } catch {
      // Only I/O failures are wrapped as DataException; other exceptions propagate unchanged.
      case ex: IOException =>
        throw new DataException(s"Error opening output file: $ex", ex)
    }
  }

  def getOutputStream(urlString: String): OutputStream = {
    OutputHandler.getOutputStream(urlString, false)
  }

  def getParameters(): java.util.List[Parameter] = {
    val map = new ArgumentMap
    map.extractParameters(url)

    map.getParameters()
  }

  def outputHeader(): Unit = {
    // The header goes through output, so it uses a row, counts toward MaxRows and is written again
    // on every new sheet.
    if (firstRowHeader) {
      output(schema.items.map(_.name).toArray[AnyRef])
    }
  }

  def output(data: Array[Object]): Unit = {
    if (row < MaxRows) {
      val newRow = new Row(row)

      // The field index is both the cell column and the schema column, so the data must be in
      // schema order.
      data.zipWithIndex.foreach { case (field, i) =>
        val location = new Location(i, row)

        field match {
          case s: String => newRow.addCell(workbook.newTextCell(location, s))

          case n: Number =>
            val d = n.doubleValue
            // NaN becomes an empty text cell, not a number.
            if (d.isNaN) {
              newRow.addCell(workbook.newTextCell(location, ""))
            } else {
              val xf = new XF
              val value = workbook.newNumberCell(location, d)

              // DOUBLE and DECIMAL columns default to the configured double format, and other
              // numbers default to "0". A Format attribute on the column overrides either default.
              val defaultFormat = schema.getColumnType(i) match {
                case DataType.DOUBLE | DataType.DECIMAL => DefaultDoubleFormat
                case _ => DefaultLongFormat
              }

              val f = Option(schema.getColumn(i).attrs.getAttribute(classOf[Format])).getOrElse(defaultFormat)
              xf.setFormat(new com.alvator.opc.xls.style.Format(f.getFormat))

              value.setStyle(styles.getXFIndex(xf))
              newRow.addCell(value)
            }

          case d: Date =>
            val xf = new XF
            schema.getColumnType(i) match {
              case DataType.DATE =>
                // A DATE is stored as a day count since 1900. TIME and TIMESTAMP below follow the
                // same pattern with their own conversions and default formats.
                val days = DateTimeUtil.getDaysSince1900(d)
                val value = workbook.newNumberCell(location, days.toLong)
                val f = Option(schema.getColumn(i).attrs.getAttribute(classOf[Format])).getOrElse(DefaultDateFormat)
                xf.setFormat(new com.alvator.opc.xls.style.Format(f.getFormat))
                value.setStyle(styles.getXFIndex(xf))
                newRow.addCell(value)

              case DataType.TIME =>
                val secs = DateTimeUtil.getTimeSinceMidnight(d)
                val value = workbook.newNumberCell(location, secs)
                val f = Option(schema.getColumn(i).attrs.getAttribute(classOf[Format])).getOrElse(DefaultTimeFormat)
                xf.setFormat(new com.alvator.opc.xls.style.Format(f.getFormat))
                value.setStyle(styles.getXFIndex(xf))
                newRow.addCell(value)

              case DataType.TIMESTAMP =>
                val ts = DateTimeUtil.getTimestamp(d)
                val value = workbook.newNumberCell(location, ts)
                val f = Option(schema.getColumn(i).attrs.getAttribute(classOf[Format])).getOrElse(DefaultTimestampFormat)
                xf.setFormat(new com.alvator.opc.xls.style.Format(f.getFormat))
                value.setStyle(styles.getXFIndex(xf))
                newRow.addCell(value)

              // A Date in a column of any other type is written as text.
              case _ => newRow.addCell(workbook.newTextCell(location, s"Unexpected date: $d"))
            }

          case b: Boolean => newRow.addCell(workbook.newBooleanCell(location, b))

          case _ =>
            // Anything else is formatted as text by the schema using the column's type.
            val s = schema.format(schema.getColumnType(i), field)
            newRow.addCell(workbook.newTextCell(location, s))
        }
      }

      // The Row already carries the old index, so incrementing first does not shift it.
      row += 1
      sheet.foreach(_.addRow(newRow))
    } else {
      // Sheet is full: drop it so the record is written to a fresh sheet
      sheet = None
      row = 0
      // Re-enters processRecord with the same data. This opens a uniquely named sheet, writes the
      // header if enabled and then writes this record as its first data row.
      val rec = new DataRecord(schema, data)
      processRecord(rec)
    }
  }

  private def withExt(name: String, ext: String): String =
    // For example, "out" becomes "out.xlsx", and "out.xlsx" is left as it is.
    if (!name.endsWith(ext)) name + ext else name

  private def ensureUnique(s: String): String = {
    // Appends the lowest free number and trims the base so the result fits 31 chars. "Sales" gives
    // "Sales1"; a taken "Sheet1" gives "Sheet2", because a trailing 1 is dropped first.
    if (sheetNames contains s) {
      val buff = if (s endsWith "1") s.substring(0, s.length - 1) else s

      var idx = 1

      while (true) {
        val test = buff.take(31 - idx.toString.length) + idx
        if (! sheetNames.contains(test)) {
          return test
        }
        idx += 1
      }
    }

    s
  }

  private def ensureValidChars(name: String): String = {
    // Characters that cannot appear in sheet names become "_", and the name is cut to the 31-char
    // sheet name limit.
    var ret = name.replace('/', '_').replace('\\', '_').replace('?', '_').replace('*', '_').replace('[', '_')
      .replace(']', '_').replace(':', '_').replace('{', '_')

    if (ret.length > 31) ret = ret.substring(0, 31)

    ret
  }

  // Resolves sheet name template keys: "*" for all group values, or a group level number
  object Lookup extends PartialFunction[String, String] {

    /**
     * Accepts "*" or any key that parses as an integer.
     */
    def isDefinedAt(key: String): Boolean =
      if ("*" == key) true else key.toOptInt.isDefined

    /**
     * "*" joins the values of all open groups with "_" and skips those whose value is Null.
     */
    def apply(key: String): String = if ("*" == key) {
      val sz = groupStack.size
      (1 to sz).flatMap(getGroup(_)).mkString("_")
    } else {
      (key.toOptInt flatMap getGroup) getOrElse key
    }

    protected def getGroup(idx: Int): Option[String] = {
      if (idx > 0 && idx <= groupStack.size) {
        // A mutable Stack indexes from the top, so index 1 is the most recently opened group.
        val g = groupStack(idx - 1)
        val name = g.getName
        // Takes the text after the first "=", trimmed; "Region = West" gives "West". A name
        // without "=" is used whole.
        val test = name.substring(name.indexOf("=") + 1).trim
        if ("Null" == test) {
          None
        } else {
          Some(test)
        }
      } else {
        // An index outside the stack resolves to the number itself.
        Some(idx.toString)
      }
    }
  }
}
