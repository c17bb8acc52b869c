/*
 * Merges several sorted run files into one ordered stream of records. Each file gets a ReadStream
 * that holds its current record; next sorts the shared readers buffer by those records and returns
 * the head's record before advancing it. A stream that hits its end marker closes itself and
 * deletes its file.
 */
package com.alvator.data2

import java.io._

import com.alvator.arch._

import scala.collection._

class ExternalSortReader(val writer: ExternalSortWriter, val files: List[File]) extends SortReader {

  val schema = writer.schema

  class ReadStream(val file: File) {
    private var _record: DataRecord = _
    private var end = false
    val dis = file.input.buffered.data

    // each entry starts with a marker byte: 'R' precedes a record, 'X' ends the stream
    def advance(): Unit = {
      if (!end) {
        val marker = dis.readByte()
        if (marker  == 'R') {
          val data = new Array[Object](schema.getColumnCount)
          val rec = new DataRecord(schema, data)
          rec.read(dis)
          _record = rec
        }
        if (marker == 'X')
          close()
      }
    }

    def close(): Unit = {
      if (!end) {
        end = true
        _record = null
        dis.close()
        file.delete()
        // Leaving the buffer is what lets hasNext turn false once every file is drained.
        readers -= this
      }
    }

    def record(): DataRecord = _record
  }

  var readers: mutable.ListBuffer[ReadStream] = new mutable.ListBuffer[ReadStream]() ++ files.map(new ReadStream(_))
  // Iterates a copy, because advance can close a stream and so remove it from readers.
  readers.toList.foreach(s => s.advance())

  def hasNext: Boolean = {
    readers.nonEmpty
  }

  def next(): DataRecord = {
    // The stream holding the smallest current record comes first.
    readers = readers.sortWith(comparator)
    val ret = readers.head.record()
    readers.head.advance()
    ret
  }

  /**
   * True when o1's current record sorts before o2's under the writer's comparators, starting at
   * the first sort item.
   */
  def comparator(o1: ReadStream, o2: ReadStream): Boolean = {
    val d1 = writer.getSortItems(o1.record())
    val d2 = writer.getSortItems(o2.record())
    writer.compare(0, writer.comparators, d1, d2) < 0
  }

  def close(): Unit = {
    readers.toList.foreach(s => s.close())
  }

}
