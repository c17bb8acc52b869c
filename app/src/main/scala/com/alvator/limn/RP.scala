/*
 * Wraps an IndexingPolygon with a mutable dependency set and lazily computed geometry.
 */
package com.alvator.limn

import java.awt.Polygon
import java.awt.geom.Area

import scala.collection.mutable.{HashSet => MutableSet}

case class RP(p: IndexingPolygon) {
  val dependencies = new MutableSet[RP]
  lazy val r: Array[RangeD] = p.getRange
  lazy val area = {
    val poly = new Polygon()
    p.buildPolygon(poly)
    new Area(poly)
  }
  lazy val plane = p.getPlane
  lazy val viewPoints = p.getViewPoints
  /**
   * Midpoint of the third range, so min 2 and max 6 give 4.
   */
  lazy val zpos = (r(2).max + r(2).min) / 2
}
