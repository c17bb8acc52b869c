/*
 * Collects snapped, scaled edge coordinates into a sorted set of boundaries, which always includes
 * 0. Callers add ranges first and then query them. get maps an index to a boundary, getIndex maps
 * a coordinate to its index, and getSpan counts the boundaries between two coordinates. Each query
 * rebuilds a cached sorted array when it is missing, and addRange clears that cache.
 */
package com.alvator.report2.physical.sxlsx

import java.util

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.physical.CoordinateScaling

import scala.collection.mutable

class Position(snap: Int) extends IRange with LoggingHelper2 {

  private val intSet = mutable.TreeSet.empty[Int]
  private var intArray: Option[Array[Int]] = None
  private var maxRange: Int = _
  intSet.add(0)

  def setMaxRange(max: Int): Unit =
    maxRange = max

  def addRange(start: Int, end: Int): Unit = {
    intSet.add(scale(start))
    intSet.add(scale(end))
    intArray = None
  }

  def get(index: Int): Int = {
    if (intArray.isEmpty)
      initArray()
    intArray.map { ia =>
      // Indices past the last boundary yield maxRange, which is only set by setMaxRange.
      if (index >= ia.length)
        maxRange
      else
        ia(index)
    }.getOrElse(-1)
  }

  def getSize: Int = intSet.size

  def getIndex(value: Int): Int = {
    if (intArray.isEmpty)
      initArray()
    val ret = intArray.map { ia => util.Arrays.binarySearch(ia, scale(value)) }.
      getOrElse(throw new IllegalStateException("getIndex: No intArray"))
    // binarySearch returns -(insertion point)-1 when the scaled value is not a stored boundary,
    // and that negative value is returned after the warning.
    if (ret < 0)
      log.warn(s"getIndex($value) in ${intArray.get.mkString(",")}")
    ret
  }

  def getSpan(start: Int, end: Int): Int = {
    if (intArray.isEmpty)
      initArray()
    val ret = intArray.map { ia =>
      val startIndex = util.Arrays.binarySearch(ia, scale(start))
      val endIndex = util.Arrays.binarySearch(ia, scale(end))
      // If the boundaries of start and end sit at array positions 1 and 3, the span is 2 cells.
      endIndex - startIndex
    }.getOrElse(throw new IllegalStateException("getSpan: No intArray"))
    if (ret < 0)
      log.warn(s"getSpan($start,$end) in ${intArray.get.mkString(",")}")
    ret
  }

  override def toString(): String = {
    if (intArray.isEmpty)
      initArray()
    s"Position($snap) ${
      intArray.map {
        _.mkString(",")
      }
    }]"
  }

  // Rounds down to a multiple of snap before scaling
  private def scale(i: Int): Int = {
    // With snap 5, 12 becomes 10, while -7 becomes -5 because % keeps the sign. A snap of 0 throws
    // ArithmeticException.
    CoordinateScaling.scale(i - (i % snap))
  }

  private def initArray(): Unit = {
    intArray = Some(intSet.toArray)
  }

}

trait IRange {

  def setMaxRange(max: Int): Unit

  def addRange(start: Int, end: Int): Unit

  def getSpan(start: Int, end: Int): Int

}
