/*
 * Builds a sorted grid of snapped, scaled coordinates that starts with 0, and turns coordinates
 * into grid indices and spans. addRange changes the set and drops the cached array, which the
 * lookups rebuild lazily.
 */
package com.alvator.report2.physical.xlsx

import java.util.Arrays
import scala.collection.mutable.TreeSet

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.physical.CoordinateScaling

trait IRange {
  def setMaxRange(max : Int) : Unit 
  def addRange(start : Int, end : Int) : Unit 
  def getSpan(start : Int, end : Int) : Int
} 

/**
 * snap is the grid step used by scale. With snap 10, 27 becomes 20 and -27 becomes -20 before
 * CoordinateScaling, and a snap of 0 makes % throw ArithmeticException.
 */
class Position(snap : Int) extends IRange with LoggingHelper2 {
  private var maxRange : Int = 0
  private val intSet = new TreeSet[Int]
  private var intArray : Option[Array[Int]] = None
  
  intSet.add(0)
  
  def setMaxRange(max : Int) : Unit = {
    maxRange = max
  }
  
  def addRange(start : Int, end : Int) : Unit = {
    intSet.add(scale(start))
    intSet.add(scale(end))
    intArray = None
  }
  
  def get(index : Int) : Int = {
    if (intArray.isEmpty) initArray()
    // An index past the last grid line yields maxRange, which stays 0 until setMaxRange is called.
    intArray map (ia => if (index >= ia.length) maxRange else ia(index)) getOrElse (-1)
  }
 
  def getSize : Int = intSet.size  

  def getIndex(value : Int) : Int = {
    if (intArray.isEmpty) initArray()
    // A coordinate that is not on the grid yields binarySearch's negative insertion point, which
    // is logged and still returned.
    val ret = intArray map (ia => Arrays.binarySearch(ia, scale(value))) getOrElse (throw new IllegalStateException("getIndex: No intArray"))
    if (ret < 0) {
      log.warn("getIndex(" + value + ") in " + intArray.get.mkString(","))
    }
    
    ret
  }

  def getSpan(start : Int, end : Int) : Int = {
    if (intArray.isEmpty) initArray()
    val ret = intArray map ((ia) => {
        val startIndex = Arrays.binarySearch(ia, scale(start))
        val endIndex = Arrays.binarySearch(ia, scale(end))
        // Counts the grid cells covered: with grid 0,20,50, a start of 20 and an end of 50 give 2
        // - 1 = 1.
        endIndex - startIndex
      }) getOrElse (throw new IllegalStateException("getSpan: No intArray"))
    
    if (ret < 0) {
      log.warn("getSpan(" + start + "," + end + ") in " + intArray.get.mkString(","))
    }

    ret
  }
  
  override def toString() : String =  {
    if (intArray.isEmpty) initArray()
    "Position(" + snap + ") " + intArray.map(ia =>ia.mkString(",")) +"]"
  }

  // Snaps the position down to the grid before scaling
  private def scale(i : Int) : Int = CoordinateScaling.scale(i - (i % snap));

  /**
   * TreeSet iterates in ascending order, so the array is sorted as binarySearch requires.
   */
  private def initArray() : Unit = intArray = Some(intSet.toArray[Int])
}
