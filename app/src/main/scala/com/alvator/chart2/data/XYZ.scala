/*
 * Immutable point holding one scatter item's three coordinate values.
 */
package com.alvator.chart2.data

case class XYZ(x: Double, y: Double, z: Double)
