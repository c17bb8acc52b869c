/*
 * Reads and parses fixed-width text records. readLine takes totalWidth characters per record and
 * consumes up to two following line-break characters. parseLine then cuts that string into the
 * record's data array, column by column, using the widths list. The schema is never inferred, so
 * the previous one is returned unchanged.
 */
package com.alvator.data2.datasource.text

import java.io.BufferedReader

import org.apache.commons.io.IOUtils

import com.alvator.arch.LoggingHelper2
import com.alvator.data2.{DataRecord, DataSchema}

object FixedWidthTextDataDefinition {
  val NAME: String = "Text-FixedWidth"

  def isCRLF(ch: Int) = (ch == '\n' || ch == '\r')
}

final case class FixedWidthTextDataDefinition(widths: List[Int]) extends TextDataDefinition with LoggingHelper2 {
  import FixedWidthTextDataDefinition._

  override def cloneDefinition(): TextDataDefinition = copy(widths)

  val totalWidth = widths.sum
  val name = NAME

  override def readLine(br: BufferedReader) : String = {
    val chars = new Array[Char](totalWidth)
    // Reads until the array is full or the input ends, as a single read may return fewer chars.
    val count = IOUtils.read(br, chars)
    if (count <= 0) null
    else {
      // Read token for end of line
      val line = new String(chars, 0, count)
      // Peeks up to two characters after the record. For "\r\n" both are consumed, for a single
      // break only one is, and at end of input (-1) nothing is.
      br.mark(2)
      val b1 = isCRLF(br.read())
      val b2 = (b1 && isCRLF(br.read()))
      br.reset()
      if (b2) br.read()
      if (b1) br.read()

      if (line.endsWith("\r\n")) line.substring(0, line.length - 2)
      else if (line.endsWith("\r") || line.endsWith("\n")) line.substring(0, line.length - 1)
      else line
    }
  }
  def getWidths() = widths

  def parseLine(line: String, rec: DataRecord): Boolean = {
    val schema = rec.getSchema
    val dataArray = rec.getData
    import scala.jdk.CollectionConverters._
    var remainder = line
    // zip stops at the shorter of columns and widths, so extra columns are left untouched. A
    // remainder shorter than a width gives a short or empty slice.
    schema.getColumns.asScala.zip(widths).zipWithIndex.foreach({ case ((col, width), idx) =>
      val (left, right) = remainder.splitAt(width)
      import scala.util._
      val optValue = Try(schema.parse(col.`type`, left)) match {
        case Success(item) => Some(item)
        case Failure(ex) =>
          log.warn("Unable to parse " + schema.getColumnName(idx) + ": " + ex)
          None
      }
      // A failed parse stores null here, and the method still returns true.
      dataArray(idx) = optValue.orNull
      remainder = right
    })
    true
  }

  def inferSchema(header: Option[String], line: Option[String], previous: DataSchema) = previous
}
