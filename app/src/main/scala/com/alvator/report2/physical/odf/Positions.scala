/*
 * Collects grid-line positions from coordinate ranges and looks them up later. Each coordinate is
 * snapped down to a multiple of the snap size and converted from twips to points. The builder
 * keeps the converted values in a sorted set that always contains 0. getPositions freezes the set
 * into an array, so ranges added after that call are not seen. Positions finds indices and spans
 * by binary search on that array.
 */
package com.alvator.report2.physical.odf

import com.alvator.report2.util.MetricConvertor

import scala.jdk.CollectionConverters._

object Positions {
  def scale(twips : Int) = MetricConvertor.twipToPoint(twips)
  /**
   * Rounds down to a multiple of snap, e.g. pos 47 with snap 20 gives 40.
   */
  def snapped(pos : Int, snap : Int) = pos - pos % snap
}

class PositionsBuilder(snap : Int) {
  import Positions._
  private var maxRange : Int = 0
  val intSet = new java.util.TreeSet[Int]()
  intSet.add(0)
  def setMaxRange(mr : Int) : Unit = {
    maxRange = mr
  }
  def addRange(start : Int, end : Int) : Unit = {
    intSet.add(scale(snapped(start, snap)))
    intSet.add(scale(snapped(end, snap)))
  }
  def getPositions : Positions = {
    new Positions(snap, intSet.asScala.toArray, maxRange)
  }
}

class Positions(snap : Int, intArray : Array[Int], maxRange : Int) {
  import Positions._
  /**
   * An index at or past the end of the array yields maxRange.
   */
  def get(index : Int) : Int = if (index >= intArray.length) maxRange else intArray(index)
  def getSize = intArray.size
  def getIndex(value : Int) : Int = {
    java.util.Arrays.binarySearch(intArray, scale(snapped(value, snap)))
  }
  /**
   * Returns how many grid lines lie between the two coordinates, as the difference of their
   * indices.
   */
  def getSpan(start : Int, end : Int) : Int = {
    val startIndex = java.util.Arrays.binarySearch(intArray, scale(snapped(start, snap)))
    val endIndex = java.util.Arrays.binarySearch(intArray, scale(snapped(end, snap)))
    endIndex - startIndex
  }
}
