/*
 * A JFreeChart series holding XYZ points in a mutable buffer, ordered by delegating key comparison
 * to Scatter3dDatasetAdapter.
 */
package com.alvator.chart2.data

import org.jfree.data.general.Series;

import scala.collection.mutable.ListBuffer

class ScatterSeries(val key: Comparable[_]) extends Series(key) 
    with Ordered[ScatterSeries] {

  val items = new ListBuffer[XYZ]

  def getItemCount(): Int = items.size

  def compare(ss: ScatterSeries): Int = 
    Scatter3dDatasetAdapter.compare(this.key, ss.key)
}
