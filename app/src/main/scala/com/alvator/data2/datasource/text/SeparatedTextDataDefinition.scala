/*
 * Splits delimited text into records. readLine gathers one logical line, and line breaks inside
 * qualifier-enclosed values stay in that line. buildList then cuts the line into fields on sep
 * while honouring quoting, and parseLine converts the fields to the schema's column types.
 * inferSchema reuses buildList to derive column names and LONG or STRING types from a header and a
 * sample line. errorCount and lastChar carry over between calls, so each instance holds per-stream
 * state; cloneDefinition returns a copy whose counters start again at zero.
 */
package com.alvator.data2.datasource.text

import com.alvator.arch.LoggingHelper2
import com.alvator.data2._

import java.io._

import scala.collection.mutable.ListBuffer

object SeparatedTextDataDefinition {

  val NAME: String = "Text-Separator"

}

final case class SeparatedTextDataDefinition(sep: Char = ',', qualifier: Char = (0: Char))
    extends TextDataDefinition with LoggingHelper2 {

  import SeparatedTextDataDefinition.NAME

  val name: String = NAME

  /**
   * Running total of failed column parses across all lines; it is reset only when it reaches
   * MaxErrorCount.
   */
  private var errorCount: Int = 0

  /*
   * deal with multi-line values which can be enclosed in the qualifier
   */
  private var lastChar: Int = 0

  override def cloneDefinition(): TextDataDefinition = copy()

  /**
   * Reads until a CR or LF outside quotes, or until end of stream, and returns null only if
   * nothing is left to read. When a line ends on CR, lastChar keeps that CR so the LF of a CRLF
   * pair is dropped at the start of the next call.
   */
  override def readLine(br: BufferedReader): String = {
    val sb = new StringBuilder()
    var withinQuotes = false
    var ch = br.read()
    if(ch == '\n' && lastChar == '\r'){
      ch = br.read()
      lastChar = 0
    }
    if(ch != -1){
      while(ch != -1){
        if(withinQuotes){
          if(ch == qualifier){
            withinQuotes = false
          }
          sb.append(ch.toChar)
        }else{
          if(ch == '\r' || ch == '\n'){
            lastChar = ch
            return sb.toString()
          }
          if(ch == qualifier){
            withinQuotes = true
          }
          sb.append(ch.toChar)
        }
        ch = br.read()
      }
      // Reached only at end of stream, so lastChar becomes -1 here.
      lastChar = ch
      sb.toString()
    }else{
      null
    }
  }

  def parseLine(line: String, rec: DataRecord): Boolean = {
    val list = buildList(line)
    val schema = rec.getSchema
    val colCount = schema.getColumnCount

    for (i <- 0 until colCount) {
      // Missing trailing fields become "" before they are parsed.
      val data = list.lift(i).getOrElse("")
      val dlen = data.length
      val fixedData =
        // Strips one surrounding qualifier pair if it is still present, e.g. 'ab' with qualifier '
        // becomes ab.
        if(dlen >= 2 && data.charAt(0) == qualifier && data.charAt(dlen - 1) == qualifier)
          data.substring(1, dlen - 1)
        else
          data
      try {
        rec.setData(i, schema.parse(schema.getColumnType(i), fixedData))
      }
      catch {
        // A failed column is stored as null, and the line still counts as parsed.
        case ex: Throwable =>
          errorCount += 1
          log.warn(s"Unable to parse ${schema.getColumnName(i)}: $ex")
          rec.setData(i, null)
      }
    }
    // Checked after the whole line, so the exception fires on the line where the total over all
    // lines reaches the limit.
    if (errorCount >= TextDataDefinition.MaxErrorCount) {
      errorCount = 0
      throw new DataException("Too many parse errors")
    }
    true
  }

  def inferSchema(optHeader: Option[String], optLine: Option[String], previous: DataSchema): DataSchema = {
    if(optHeader.isEmpty && optLine.isEmpty){
      previous
    }else optHeader match {
      case Some(header) =>
        val headerList = buildList(header)
        val dataList = optLine.map((line) => buildList(line)).getOrElse(Nil)
        // Types follow the sample line by position. A value that parses as a Long gives LONG, and
        // any other value, or a missing one, gives STRING.
        val types = for (idx <- headerList.indices) yield
          if (dataList.lift(idx).flatMap(_.toLongOption).isDefined)
            DataType.LONG
          else
            DataType.STRING
        new DataSchema(true, headerList.toArray, types.toArray)

      case None =>
        val dataList = optLine.map((line) => buildList(line)).getOrElse(Nil)
        // Without a header, the names are Field1, Field2, and so on, one per sample field.
        val headerList = dataList.indices.map(i => "Field" + (i + 1))
        val types = dataList.map(s => if (s.toLongOption.isDefined) DataType.LONG else DataType.STRING)
        new DataSchema(true, headerList.toArray, types.toArray)
    }
  }

  /**
   * Splits on sep outside quotes, and a doubled qualifier inside quotes yields one literal
   * qualifier: with ", the line a,"x""y" gives a and x"y. A trailing empty field is dropped, so
   * a,b, gives a and b, while a,,b gives a, "" and b.
   */
  def buildList(line: String): List[String] = {
    val buffer = new ListBuffer[String]()
    var pos: Int = 0
    val len = line.length
    var ch: Char = 0
    var ch2: Char = 0
    var inQuotes: Boolean = false
    val sb = new StringBuilder()
    while (pos < len) {
      ch = line.charAt(pos)
      if(inQuotes){
        if(ch == qualifier){
          pos += 1
          ch2 = if(pos < len) line.charAt(pos) else 0
          if(ch2 == qualifier){
            sb.append(ch2)
            pos += 1
          }else
            inQuotes = false
        }else{
          sb.append(ch)
          pos += 1
        }
      }else{
        if (ch == qualifier) {
          inQuotes = true
        }else if (ch == sep) {
          buffer += sb.toString()
          sb.setLength(0)
        }else
          sb.append(ch)
        pos += 1
      }
    }
    if (sb.nonEmpty)
      buffer += sb.toString()
    buffer.toList
  }

}
