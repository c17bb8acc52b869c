/*
 * Presents grouped scatter series as a JFreeChart Dataset. The group is stored, but listeners are
 * ignored because the data never changes after construction.
 */
package com.alvator.chart2.data

import org.jfree.data.general.Dataset

class ScatterDataset(val series: List[ScatterSeries]) extends Dataset {
  private var group: org.jfree.data.general.DatasetGroup = null

  def setGroup(dg: org.jfree.data.general.DatasetGroup): Unit = {
    group = dg
  }

  def getGroup() = group

  def addChangeListener(dcl: org.jfree.data.general.DatasetChangeListener): Unit = { }

  def removeChangeListener(dcl: org.jfree.data.general.DatasetChangeListener): Unit = { }

  def getKeyCount() = series.size

  def getKey(i: Int) = series(i)

  /**
   * The X, Y and Z arrays flatten points in the same series-then-item order, so index i in each
   * refers to one point.
   */
  def getXValues(): Array[Comparable[_]] = {
    series.flatMap { s => s.items.map(_.x.asInstanceOf[Comparable[_]]) }.toArray
  }

  def getYValues(): Array[Object] = {
    series.flatMap { s => s.items.map(_.y.asInstanceOf[AnyRef]) }.toArray
  }

  def getZValues(): Array[Comparable[_]] = {
    series.flatMap { s => s.items.map(_.z.asInstanceOf[Comparable[_]]) }.toArray
  }
}
