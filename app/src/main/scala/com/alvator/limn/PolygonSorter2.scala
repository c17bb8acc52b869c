package com.alvator.limn

import java.awt.geom.Area

/**
 * Painting order of two polygons that overlap on the screen, from their planes in view space
 * (the eye is at the origin, looking down -z).
 */
object PolygonSorter2 {

  /** the second polygon must be painted first */
  val AHEAD = 1
  /** the first polygon must be painted first */
  val BEHIND = -1
  /** they do not overlap on the screen */
  val NONE = 0

  private val Epsilon = 1e-6

  def sort(a: RP, b: RP): Int = {
    if (!overlaps(a.r(0), b.r(0)) || !overlaps(a.r(1), b.r(1))) NONE
    else {
      val common = new Area(a.area)
      common.intersect(b.area)
      if (common.isEmpty) NONE
      else
        inside(common) match {
          case Some((x, y)) =>
            val za = a.p.depthAt(x, y)
            val zb = b.p.depthAt(x, y)
            if (za.isNaN || zb.isNaN || math.abs(za - zb) < Epsilon) depthOrder(a, b)
            else if (zb < za) AHEAD
            else BEHIND
          case None => depthOrder(a, b)
        }
    }
  }

  /** A point inside a convex region: the mean of its outline's vertices. */
  private def inside(area: Area): Option[(Double, Double)] = {
    val it = area.getPathIterator(null)
    val c = new Array[Double](6)
    var sx, sy = 0.0
    var n = 0
    while (!it.isDone) {
      val t = it.currentSegment(c)
      if (t == java.awt.geom.PathIterator.SEG_MOVETO || t == java.awt.geom.PathIterator.SEG_LINETO) {
        sx += c(0); sy += c(1); n += 1
      }
      it.next()
    }
    if (n == 0) None else Some((sx / n, sy / n))
  }

  private def overlaps(r1: RangeD, r2: RangeD) = r1.min < r2.max && r2.min < r1.max

  private def depthOrder(a: RP, b: RP): Int = {
    side(a.plane, b.viewPoints) match {
      case s if s < 0 => AHEAD // b wholly on the far side of a's plane
      case s if s > 0 => BEHIND // b wholly on the eye's side of a's plane
      case _ =>
        side(b.plane, a.viewPoints) match {
          case s if s > 0 => AHEAD // a wholly on the eye's side of b's plane
          case s if s < 0 => BEHIND
          case _ => if (b.zpos < a.zpos) AHEAD else if (b.zpos > a.zpos) BEHIND else NONE
        }
    }
  }

  /**
   * 1 when all points are on the eye's side of the plane (or in it), -1 when all are on the far
   * side, 0 when they straddle it or the plane passes through the eye.
   */
  private def side(plane: Array[Double], pts: ArrayOf3dPoints): Int = {
    val eye = plane(3)
    if (math.abs(eye) < Epsilon) 0
    else {
      var near = 0
      var far = 0
      for (i <- 0 until pts.npoints) {
        val s = (plane(0) * pts.x(i) + plane(1) * pts.y(i) + plane(2) * pts.z(i) + plane(3)) * math.signum(eye)
        if (s > Epsilon) near += 1
        else if (s < -Epsilon) far += 1
      }
      if (far == 0 && near > 0) 1
      else if (near == 0 && far > 0) -1
      else if (near == 0 && far == 0) 0
      else 0
    }
  }
}
