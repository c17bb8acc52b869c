/*
 * Wraps a JDBC query result as a record iterator. Construction connects, runs either a callable or
 * a plain statement, moves to the first row and maps each schema column name to a result-set
 * index. If any of those steps throws, the connection is closed and the error is rethrown. Each
 * next() copies the current row into a DataRecord and then moves the cursor, so hasNext always
 * reports a row that has already been fetched but not yet returned.
 */
package com.alvator.data2.datasource.jdbc

import java.sql.ResultSet

import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success, Try }

import com.alvator.arch.LoggingHelper2
import com.alvator.data2.{ DataRecord, DataSchema, DataType, DefaultPushContext }
import com.alvator.data2.iterator.IDataRecordIterator

class JDBCDataIterator(ds: JDBCDataSource, parameters: Map[String, String]) extends IDataRecordIterator
                                                                                with LoggingHelper2 {

  val schema: DataSchema = ds.getSchema

  val columnCount: Int = schema.getColumnCount

  /**
   * Result-set position for each schema column, or -1 when the column is absent from the result.
   * It is filled by setupIndexes during construction.
   */
  private val m_ResultSetIndices = new Array[Int](columnCount)

  val columnTypes: IndexedSeq[Int] = for (i <- 0 until columnCount) yield schema.getColumnType(i).getTypeId

  /**
   * True while the cursor sits on a row not yet returned; only advance changes it.
   */
  private var m_HasNext: Boolean = false

  val m_StringCache = new StringCache

  val cxt: DefaultPushContext = {
    val cxt = new DefaultPushContext
    cxt.setParameters(parameters.asJava)
    cxt
  }

  val m_Processor:  JDBCProcessor = new JDBCProcessor(ds)

  m_Processor.connect(cxt)

  /** Runs body; when it throws, the connection is closed before the error goes on. */
  private def closingOnError[T](body: => T): T =
    try body catch {
      case e: Throwable =>
        Try(m_Processor.close())
        throw e
    }

  val resultSet: ResultSet = closingOnError {
    if (ds.isCallableStatement)
      m_Processor.executeCallableStatement(cxt).asInstanceOf[ResultSet]
    else
      m_Processor.executeStatement(cxt)
  }

  // An empty result leaves hasNext false, but column indexes are still resolved.
  closingOnError {
    advance()
    setupIndexes()
  }

  def getSchema: DataSchema = schema

  @Override def hasNext: Boolean = m_HasNext

  @Override def next(): DataRecord = {
    if (!m_HasNext)
      throw new RuntimeException("No more records")

    val obj: Array[AnyRef] = new Array[AnyRef](columnCount)
    val nullToString = ds.isNullsToStrings
    for (i <- 0 until columnCount) {
      try {
        // A column marked -1 stays null. A failed read is logged and leaves that value null, so
        // one bad column does not drop the whole row.
        if (m_ResultSetIndices(i) >= 0)
          obj(i) = JDBCDataSource.getDataFromIndex(resultSet, m_ResultSetIndices(i), columnTypes(i), m_StringCache)
        // a missing string value becomes an empty string when nulls are mapped to strings
        if (nullToString && Option(obj(i)).isEmpty && columnTypes(i) == DataType.STRING_ID)
          obj(i) = ""
      } catch {
        case _: Exception =>
          log.warn(s"Can\'t get data from result set index ${m_ResultSetIndices(i)} (${schema.getColumnName(i)})")
      }
    }

    // The cursor moves only after the row has been copied, because reading after resultSet.next()
    // would return the following row.
    try {
      advance()
    } catch {
      case ex: java.sql.SQLException => throw new RuntimeException(s"Error advancing in next: $ex", ex)
    }
    new DataRecord(schema, obj)
  }

  @Override def close(): Unit = m_Processor.close()

  private def advance(): Unit = m_HasNext = resultSet.next()

  private def setupIndexes(): Unit = {
    for (i <- m_ResultSetIndices.indices) {
      // findColumn gives 1-based positions, so a schema column found first in the result maps to
      // 1.
      m_ResultSetIndices(i) = Try(resultSet.findColumn(schema.getColumnName(i))) match {
        case Success(idx) => idx
        case Failure(_) =>
          log.warn(s"Can\'t locate column \'${schema.getColumnName(i)}\'")
          -1 // mark column to retrieve null, due to missing column in result set
      }
    }
  }
}
