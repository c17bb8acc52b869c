/*
 * Iterates the records of a text source one record ahead. The constructor opens the authenticated
 * stream, skips the configured lines and then the header, calls startParsing and reads the first
 * record. next returns the buffered record and reads the one after it. hasNext turns false once
 * readLine returns null or parseLine returns false, and close ends parsing and releases the
 * reader.
 */
package com.alvator.data2.datasource.text

import com.alvator.data2.{DataException, DataRecord, DataSchema, DefaultPushContext}
import com.alvator.data2.iterator.IDataRecordIterator
import com.alvator.util.FileUtil

import java.io.{BufferedReader, InputStream, InputStreamReader}

import scala.jdk.CollectionConverters._

class TextDataIterator(ds: TextDataSource, parameters: Map[String, String]) extends IDataRecordIterator {

  val schema = ds.getSchema
  val columnCount = schema.getColumnCount
  private var nextRecord: Option[DataRecord] = None

  val cxt = new DefaultPushContext
  cxt.setParameters(parameters.asJava)

  val is: InputStream = TextDataSource.wrap(
    AuthHelper.getInputStream(cxt, ds.spec.url, ds.spec.authMode, ds.spec.authUser, ds.spec.authPassword))

  val bufferedReader = new BufferedReader(new InputStreamReader(is, ds.spec.encoding))

  val dataDef: TextDataDefinition = ds.spec.dataDef

  for (i <- 0 until ds.spec.skipLines)
    dataDef.skipLine(bufferedReader)

  // The header is skipped after skipLines, so it must be the first line left after them.
  if (ds.spec.firstLineHeader)
    dataDef.skipLine(bufferedReader)

  dataDef.startParsing(cxt, ds)

  advance()

  def close(): Unit = {
    dataDef.endParsing()
    FileUtil.close(bufferedReader)
    nextRecord = None
  }

  def getSchema: DataSchema = schema

  def hasNext: Boolean = nextRecord.isDefined

  /**
   * Throws DataException when called after the last record or after close.
   */
  def next(): DataRecord = nextRecord match {
    case Some(r) =>
      advance()
      r
    case None =>
      throw new DataException("No more records")
  }

  private def advance(): Unit = {
    Option(dataDef.readLine(bufferedReader)) match {
      case Some(line) =>
        val record = new DataRecord(schema, new Array[Object](columnCount))
        val ok = dataDef.parseLine(line, record)
        // A false result from parseLine ends the iteration, even if lines remain.
        nextRecord = if (ok) Some(record) else None
      case None =>
        nextRecord = None
    }
  }
}
