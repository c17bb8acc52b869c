package com.alvator.data2

import java.io.File
import java.util
import com.alvator.arch._
import scala.jdk.CollectionConverters._

/**
  * This should be the main interface for processors to access the sorting routine. The processor should call the add
  * method one DataRecord at a time and then call getReader to get a SortReader that can iterate over the sorted records.
  *
  * @param schema The DataSchema for the records to be sorted
  * @param criteria The rules for sorting
  * @param maxMemory The maximum number of bytes to use for sorting in memory, before spilling to disk
  */

class ExternalSortWriter(val schema: DataSchema, val criteria: List[SortCriteria], val maxMemory: Long) {

  def this(s: DataSchema, c: util.List[SortCriteria], m: Long) = {
    this(s, c.asScala.toList, m)
  }

  val criteriaLen: Int = criteria.size

  type ColumnComparator = java.util.Comparator[Object]

  /**
   * Reverses order by swapping the arguments, giving descending sorts.
   */
  case class Desc(comp: ColumnComparator) extends ColumnComparator {
    override def compare(o1: Object, o2: Object): Int = comp.compare(o2, o1)
  }

  private var buffer = new collection.mutable.ListBuffer[DRWrapper]()
  private val bufferFiles = new collection.mutable.ListBuffer[File]()

  private var totalLength: Long = 0

  val comparators: List[ColumnComparator] = buildComparators()

  private def buildComparators(): List[ColumnComparator] = {
    def buildComparator(sc: SortCriteria): ColumnComparator = {
      // The column type serves directly as that column's comparator.
      val dt: ColumnComparator = schema.getColumnType(sc.idx)
      if (sc.asc) {
        dt
      } else {
        Desc(dt)
      }
    }

    criteria.map(buildComparator)
  }

  def byteLength(): Long = totalLength
  def bufferCount(): Int = bufferFiles.size

  def add(record: DataRecord): Unit = {
    // Check the supplied record has the same schema as the writer
    val recordSchema = record.getSchema
    // Throws IllegalArgumentException if the record's schema differs from the writer's.
    require(recordSchema == schema)

    val length = record.writeLength

    // The check runs before adding, so the incoming record always starts the next buffer.
    if (length + totalLength > maxMemory) {
      sortBuffer()
      writeBuffer()
    }
    buffer += new DRWrapper(record, getSortItems(record))
    totalLength += length
  }

  def sortBuffer(): Unit = {
    buffer = buffer.sortWith(comparator)
  }

  def comparator(o1: DRWrapper, o2: DRWrapper): Boolean = {
    val d1 = o1.sortItems
    val d2 = o2.sortItems

    // sortWith needs a strict "less than" test, so equal keys give false.
    compare(0, comparators, d1, d2) < 0
  }

  /**
   * idx advances with cs, so comparators and sortItems must share criteria order; equal on every
   * criterion gives 0.
   */
  def compare(idx: Int, cs: List[ColumnComparator], d1: Array[Object], d2: Array[Object]): Int = {
    cs match {
      case Nil => 0
      case c :: tail =>
        val result = c.compare(d1(idx), d2(idx))
        if (result == 0) compare(idx + 1, tail, d1, d2) else result
    }
  }

  def getSortItems(record: DataRecord): Array[Object] = {
    val data: Array[Object] = record.getData
    val array = new Array[Object](criteriaLen)
    for ((sc, i) <- criteria.zipWithIndex) {
      array(i) = data(sc.idx)
    }

    array
  }

    // Each record is preceded by a marker byte and the file ends with another, so readers must
    // expect this framing.
    def writeBuffer(): File = {
      val file = File.createTempFile("extsort-", ".dat")
      bufferFiles += file
      ARM.run {arm =>
        val dos = arm manage file.output.buffered.data
        for (rec <- buffer) {
          dos.writeByte(0x52)
          rec.value.write(dos)
        }
        dos.writeByte(0x58)
      }
      // Resetting the count after a spill keeps the memory limit per buffer, not overall.
      buffer.clear()
      totalLength = 0
      file
    }

    def getReader(): SortReader = {
      // With nothing spilled, records are sorted and served from memory without touching disk.
      if (bufferFiles.isEmpty) {
        sortBuffer()
        new InMemoryReader(buffer)
      } else {
        // Remaining buffered records become one more file so every record is merged from disk.
        if (totalLength > 0) {
          sortBuffer()
          writeBuffer()
        }
        new ExternalSortReader(this, bufferFiles.toList)
      }
    }
  }
