/*
 * Iterates over sorted data records and adds a close method for callers.
 */
package com.alvator.data2

trait SortReader extends Iterator[DataRecord] {
  override def hasNext: Boolean
  override def next(): DataRecord
  def close(): Unit
}
