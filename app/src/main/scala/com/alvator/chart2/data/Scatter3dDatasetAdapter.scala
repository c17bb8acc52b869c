/*
 * Turns a DataTable into a 3D scatter dataset grouped by key. Key, x, y and z accessors are built
 * from the chart's control sources as column lookups, compiled scripts or a null accessor. Each
 * record is loaded into one shared RecordScope and read through the accessors, and each point is
 * added to the series for its key. If any accessor is invalid, an empty dataset holder with no
 * title, legend or schema is returned.
 */
package com.alvator.chart2.data

import java.lang

import com.alvator.chart2.model.Scatter3dType
import com.alvator.data2.{DataSchema, DataTable, RecordScope}
import com.alvator.chart2.renderer.DatasetHolder
import com.alvator.js.JavaScriptEngine
import com.alvator.report2.raw.model.ControlSource

import scala.collection.mutable
import scala.util.control.Exception._

/**
 * Data adapter for 3D scatter charts
 */
object Scatter3dDatasetAdapter {

  def getScatterData(table: DataTable, cat: Scatter3dType) = {
    val engine = JavaScriptEngine.getInstance
    val recArray = table.getRecords
    val schema = table.getSchema
    val keySrc = buildAccessor(engine, table, schema, cat.getKeySource)
    val xSrc = buildAccessor(engine, table, schema, cat.getXSource)
    val ySrc = buildAccessor(engine, table, schema, cat.getYSource)
    val zSrc = buildAccessor(engine, table, schema, cat.getZSource)

    // A FieldAccessor is invalid when its column index is negative, and that alone empties the
    // chart.
    if (List(keySrc, xSrc, ySrc, zSrc).find(!_.isValid).isDefined)
      new DatasetHolder(new ScatterDataset(Nil))
    else {
      val chartData = new ChartData(table)
      val scope = DataUtil.createRecordScope(chartData)
      val map = new mutable.HashMap[Comparable[_], ScatterSeries]
      for (rec <- recArray) {
        // The scope is reused across records, so it must be loaded before any accessor reads from
        // it.
        scope.setData(rec.getData)
        for {
          // A record is skipped when its key is not Comparable, including null, or when any
          // coordinate can't be made a Double. A NullAccessor source therefore drops every record.
          key <- asComparable(keySrc.value(scope))
          x <- asDouble(xSrc.value(scope))
          y <- asDouble(ySrc.value(scope))
          z <- asDouble(zSrc.value(scope))
        } {
          val series = map.getOrElseUpdate(key, new ScatterSeries(key))
          series.items += XYZ(x, y, z)
        }
      }

      // Series are sorted by the implicit ordering for ScatterSeries; points within a series keep
      // the order of the records.
      val ds = new ScatterDataset(map.values.toList.sorted)
      val dsh = new DatasetHolder(ds)
      dsh.setTitle(DataUtil.buildChartText(engine, table, cat.getTitle))
      dsh.setLegend(DataUtil.buildChartText(engine, table, cat.getLegend))
      dsh.setSchema(schema)
      dsh.setKeyIndex(-1)
      dsh
    }
  }

  /**
   * Nulls sort first. Numbers and dates are compared by value only when both sides have the same
   * class; other pairs compare their strings, so Long 10 against Double 9.0 compares "10" with
   * "9.0" and gives a negative result.
   */
  def compare(o1: AnyRef, o2: AnyRef): Int = {
    if (o1 == null) {
      if (o2 == null) 0 else -1
    } else if (o2 == null) {
      1
    } else (o1, o2) match {
      case (n1: lang.Double, n2: lang.Double) =>
        if (n1 < n2) -1 else if (n1 > n2) 1 else 0
      case (n1: lang.Long, n2: lang.Long) =>
        if (n1 < n2) -1 else if (n1 > n2) 1 else 0
      case (n1: java.math.BigDecimal, n2: java.math.BigDecimal) => n1.compareTo(n2)
      case (d1: java.util.Date, d2: java.util.Date) =>
        val n1 = d1.getTime
        val n2 = d2.getTime
        if (n1 < n2) -1 else if (n1 > n2) 1 else 0
      case _ => String.valueOf(o1).compareTo(String.valueOf(o2))
    }
  }

  def asComparable(o: AnyRef): Option[Comparable[_]] = {
    o match {
      case c: Comparable[_] => Some(c)
      case _ => None
    }
  }

  def asDouble(o: AnyRef): Option[lang.Double] = {
    o match {
      case d: lang.Double => Some(d)
      case n: Number => Some(n.doubleValue)
      // Other values are parsed from their string form: "3.5" gives 3.5, while "abc" or null gives
      // None instead of throwing.
      case _ => allCatch opt lang.Double.valueOf(String.valueOf(o))
    }
  }

  /**
   * The type must equal "Field" or "Script" exactly; any other value gives NullAccessor.
   */
  def buildAccessor(engine: JavaScriptEngine, table: DataTable, schema: DataSchema, csrc: ControlSource): Accessor = {
    val tpe = csrc.getType
    if ("Field" == tpe) {
      new FieldAccessor(schema.getColumnIndex(csrc.getField))
    } else if ("Script" == tpe) {
      new ScriptAccessor(engine, csrc.getText)
    } else {
      NullAccessor
    }
  }

  trait Accessor {
    def isValid: Boolean

    def value(r: RecordScope): AnyRef
  }

  object NullAccessor extends Accessor {
    override def isValid: Boolean = true

    override def value(r: RecordScope): AnyRef = null
  }

  class FieldAccessor(idx: Int) extends Accessor {
    override def isValid: Boolean = idx >= 0

    override def value(scope: RecordScope) = scope.getData(idx)
  }

  class ScriptAccessor(engine: JavaScriptEngine, txt: String) extends Accessor {
    /**
     * A leading "=" is stripped, so "=a+b" compiles as "a+b".
     */
    def script = if (txt.startsWith("=")) txt.substring(1) else txt
    /**
     * The script is compiled once, when the accessor is built, and evaluated per record.
     */
    val compiledScript = engine.compile("script", script)

    override def isValid: Boolean = true

    override def value(scope: RecordScope): AnyRef = compiledScript.eval(scope)
  }
}
