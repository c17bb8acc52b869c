/*
 * Reads DataRecords in buffer order by unwrapping each DRWrapper through one iterator made at
 * construction, so the reader is single-pass and close does nothing.
 */
package com.alvator.data2

import scala.collection.mutable.ListBuffer

//-----InMemoryReader------------------------------------------------------

class InMemoryReader(val buffer: ListBuffer[DRWrapper]) extends SortReader {
  val elements = buffer.iterator

  def hasNext: Boolean = elements.hasNext

  def next(): DataRecord = elements.next().value

  def close(): Unit = ()
}
