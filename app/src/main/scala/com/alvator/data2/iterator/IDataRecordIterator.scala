package com.alvator.data2.iterator

import com.alvator.data2.{DataRecord, DataSchema}

/**
 * Records of a source pulled one at a time, instead of pushed; close releases what the source
 * holds open (connection, stream).
 */
trait IDataRecordIterator extends java.util.Iterator[DataRecord] {
  def getSchema: DataSchema

  def close(): Unit
}

/**
 * A source that can hand out its records as an iterator, given the values of its parameters.
 */
trait IDataRecordIterable {
  def iterator(params: Map[String, String]): IDataRecordIterator
}
