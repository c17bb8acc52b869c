/*
 * Builds a four-row table with text, number and date columns. For each chart type it makes a model
 * from control sources and fills any unset nested model beans by reflection. It then turns table
 * and model into a dataset holder and renders a 400 by 300 image. Images are judged loosely: the
 * corner pixel must be background, and sampled pixels must hold more than four distinct colours.
 * Further tests cover missing values, inverted category mapping, wind rose shares, meter interval
 * XML, 3D camera attributes, a pie's background colour and StandardColor's main.
 */
package com.alvator.chart2

import java.awt.Color
import java.awt.image.BufferedImage
import java.lang.reflect.Modifier
import java.util.Date

import scala.util.Try

import com.alvator.arch.Elixir
import com.alvator.chart2.data.ChartDataFactory
import com.alvator.chart2.model.*
import com.alvator.chart2.renderer.ChartRenderFactory
import com.alvator.data2.{DataRecord, DataSchema, DataTable, DataType}
import com.alvator.data2.function.{IFunctionFactory, LocalFunctionFactory}
import com.alvator.report2.raw.model.ControlSource

/** Each chart type drawn to an image from a chart model and a small table. */
class ChartRenderTest extends munit.FunSuite {

  /**
   * The order of these names must match the schema types below and the tuple positions unpacked in
   * table.
   */
  private val cols = Array("name", "x", "y", "z", "date", "dir", "force")
  private val schema = new DataSchema(false, cols,
    Array(DataType.STRING, DataType.DOUBLE, DataType.DOUBLE, DataType.DOUBLE, DataType.DATE, DataType.DOUBLE, DataType.DOUBLE))
  private val rows = Seq(
    ("North", 1.0, 12.0, 1.0, 0, 10.0, 4.0),
    ("South", 2.0, 30.0, 2.0, 1, 100.0, 9.0),
    ("East", 3.0, 18.0, 1.0, 2, 200.0, 15.0),
    ("West", 4.0, 25.0, 2.0, 3, 300.0, 22.0))
  /**
   * Each date is the base instant plus d days of 86,400,000 ms, so the four rows fall on
   * consecutive days.
   */
  private val table = new DataTable("t", schema, rows.map { case (n, x, y, z, d, dir, f) =>
    new DataRecord(schema, Array[AnyRef](n, Double.box(x), Double.box(y), Double.box(z),
      new Date(1700000000000L + d * 86400000L), Double.box(dir), Double.box(f)))
  }.toArray)

  /**
   * A field source reads a column as it is; sum reuses it and switches the type from Field to
   * Operation with the Sum operation.
   */
  private def field(name: String) = { val cs = new ControlSource(); cs.setType("Field"); cs.setField(name); cs }
  private def sum(name: String) = { val cs = field(name); cs.setType("Operation"); cs.setOperation("Sum"); cs }
  private def list(items: ControlSource*) = { val l = new ControlSourceList(); items.foreach(l.addControlSource); l }

  /** A bean with every unset child bean of the chart model made with its defaults. */
  private def filled[T <: AnyRef](bean: T, depth: Int = 0): T = {
    // Recursion stops at depth 6, so a model type that holds another of its own kind cannot
    // recurse without end.
    if (depth < 6) for {
      m <- bean.getClass.getMethods if m.getName.startsWith("set") && m.getParameterCount == 1
      pt = m.getParameterTypes()(0)
      if pt.getName.startsWith("com.alvator.chart2.model.") && !pt.isInterface && !Modifier.isAbstract(pt.getModifiers)
      // A setter with no matching getter, or a type with no public no-arg constructor, is skipped
      // through Try instead of failing.
      getter <- Try(bean.getClass.getMethod("get" + m.getName.drop(3))).toOption
      // Only null children are replaced, so sources and settings made before filling are kept.
      if getter.invoke(bean) == null
      ctor <- Try(pt.getConstructor()).toOption
    } m.invoke(bean, filled(ctor.newInstance().asInstanceOf[AnyRef], depth + 1))
    bean
  }

  private def chart(tpe: String, chartType: ChartType): Chart = {
    val c = new Chart()
    c.setType(tpe)
    c.setBackgroundColor(Color.white)
    // The chart type is filled first: filled(c) below only sets null children, so it would not
    // reach into a chart type already set.
    c.setChartType(filled(chartType))
    filled(c)
  }

  private def category(keys: ControlSource, values: ControlSource*) = {
    val t = new CategoryType(); t.setKeySource(keys); t.setValueSource(list(values*)); t
  }

  /**
   * Each entry pairs a label used in failure messages with a function that builds a fresh model
   * for each run.
   */
  private val charts: Seq[(String, () => Chart)] = Seq(
    "Pie" -> (() => { val t = new PieType(); t.setKeySource(field("name")); t.setValueSource(list(sum("y"))); chart("Pie", t) }),
    "Column" -> (() => chart("Column", category(field("name"), sum("y"), sum("x")))),
    "Bar-Cylinder" -> (() => chart("Bar-Cylinder", category(field("name"), sum("y")))),
    "Line" -> (() => chart("Line", category(field("name"), sum("y")))),
    "Area" -> (() => chart("Area", category(field("name"), sum("y")))),
    "Waterfall" -> (() => chart("Waterfall", category(field("name"), field("name"), field("y")))),
    "XY-Line" -> (() => { val t = new XYType(); t.setKeySource(field("x")); t.setValueSource(list(field("y"))); chart("XY-Line", t) }),
    "XY-Scattered" -> (() => { val t = new XYType(); t.setKeySource(field("x")); t.setValueSource(list(field("y"))); chart("XY-Scattered", t) }),
    "Stocks-High-Low" -> (() => {
      val t = new HighLowType(); t.setDateSource(field("date")); t.setHighSource(field("y")); t.setLowSource(field("x"))
      t.setOpenSource(field("z")); t.setCloseSource(field("force")); t.setVolumeSource(field("dir")); chart("Stocks-High-Low", t)
    }),
    "Meter" -> (() => {
      // The meter UI is read after chart() has filled the type, because the UI bean exists only
      // from then on; the range is 0 to 100.
      val t = new MeterType(); t.setControlSource(sum("y")); val c = chart("Meter", t)
      val ui = t.getMeterUi; ui.setRangeMin(0); ui.setRangeMax(100); ui.setNeedleColor("Red"); ui.setValueColor("Black"); c
    }),
    "Wind" -> (() => {
      val t = new WindType(); t.setKeySource(field("name")); t.setDateSource(field("date")); t.setDirectionSource(field("dir"))
      t.setForceSource(field("force")); chart("Wind", t)
    }),
    "WindRose" -> (() => { val t = new WindRoseType(); t.setDirectionSource(field("dir")); t.setForceSource(field("force")); chart("WindRose", t) }),
    "Bubble" -> (() => {
      val t = new BubbleType(); t.setGroupOnSource(field("name")); t.setXSource(field("x")); t.setYSource(field("y")); t.setZSource(field("z"))
      // As with the meter, the bubble UI exists only after filling, so its axis scale is set
      // afterwards from the first of BubbleType.SCALES.
      val c = chart("Bubble", t); t.getBubbleUi.setAxisScale(BubbleType.SCALES(0)); c
    }),
    "3D-Column" -> (() => { val t = new Category3dType(); t.setXSource(field("name")); t.setYSource(sum("y")); t.setZSource(field("z")); chart("3D-Column", t) }),
    "3D-Line" -> (() => { val t = new Category3dType(); t.setXSource(field("name")); t.setYSource(sum("y")); t.setZSource(field("z")); chart("3D-Line", t) }),
    "3D-Area" -> (() => { val t = new Category3dType(); t.setXSource(field("name")); t.setYSource(sum("y")); t.setZSource(field("z")); chart("3D-Area", t) }),
    "3D-Surface" -> (() => { val t = new Category3dType(); t.setXSource(field("x")); t.setYSource(sum("y")); t.setZSource(field("z")); chart("3D-Surface", t) }),
    "3D-Scatter" -> (() => {
      val t = new Scatter3dType(); t.setKeySource(field("name")); t.setXSource(field("x")); t.setYSource(field("y")); t.setZSource(field("z"))
      chart("3D-Scatter", t)
    }))

  override def beforeAll(): Unit =
    // A factory is registered only when Elixir holds none, so one registered earlier in the JVM is
    // left in place.
    if (Elixir.getOpt[IFunctionFactory].isEmpty) Elixir.registerInstance[IFunctionFactory](new LocalFunctionFactory)

  /**
   * Every second pixel in each direction is sampled: a 400 by 300 image gives 200 × 150 = 30,000
   * samples, collected as a set of ARGB values.
   */
  private def colours(img: BufferedImage): Set[Int] =
    (for (x <- 0 until img.getWidth by 2; y <- 0 until img.getHeight by 2) yield img.getRGB(x, y)).toSet

  test("each chart type is drawn from its model and data") {
    // Each chart renders inside its own Try, so one failure does not hide the others; failures are
    // printed and gathered as "name: error" for one final assertion.
    val failed = charts.flatMap { (name, make) =>
      Try {
        val c = make()
        val holder = ChartDataFactory.getDatasetHolder(table, c)
        val img = ChartRenderFactory.getRenderer(c).getChart(null, holder).createBufferedImage(400, 300)
        assertEquals((img.getWidth, img.getHeight), (400, 300))
        // The corner may be opaque white or 0, which is fully transparent black.
        assert(Set(Color.white.getRGB, 0).contains(img.getRGB(2, 2)), "corner is background")
        assert(colours(img).size > 4, s"only ${colours(img).size} colours")
      }.failed.toOption.map { e => e.printStackTrace(); s"$name: $e" }
    }
    assert(failed.isEmpty, failed.mkString("\n"))
  }

  test("a chart is drawn when a value is missing: a null high price, a key one stacked series lacks") {
    // This record has a null y, which feeds the high price and the stacked series, and falls on
    // day 4, after the last row.
    val gap = new DataRecord(schema, Array[AnyRef]("Centre", Double.box(5.0), null, Double.box(1.0),
      new Date(1700000000000L + 4 * 86400000L), Double.box(50.0), Double.box(3.0)))
    val gaps = new DataTable("g", schema, table.getRecords :+ gap)
    val stocks = new HighLowType(); stocks.setDateSource(field("date")); stocks.setHighSource(field("y"))
    stocks.setLowSource(field("x")); stocks.setOpenSource(field("z")); stocks.setCloseSource(field("force"))
    // Both charts use the five-record table; the only checks are that rendering raises nothing and
    // gives more than four colours.
    for (c <- Seq(chart("Stocks-High-Low", stocks), chart("Column-Stacked-Percentage", category(field("name"), field("y"), field("x"))))) {
      val img = ChartRenderFactory.getRenderer(c).getChart(null, ChartDataFactory.getDatasetHolder(gaps, c)).createBufferedImage(400, 300)
      assert(colours(img).size > 4, s"${c.getType}: only ${colours(img).size} colours")
    }
  }

  test("an inverted category chart maps each series to the records of every key") {
    // Inverting swaps keys and series, so row key 0 is the one series, and its reverse mapping
    // should cover the records of all four names.
    val t = category(field("name"), sum("y")); t.setInverted(true)
    val holder = ChartDataFactory.getDatasetHolder(table, chart("Column", t))
    val series = holder.getDataset.asInstanceOf[org.jfree.data.category.CategoryDataset].getRowKey(0)
    // Column 0 of each mapped record is the name, compared as a set with the four names of rows.
    assertEquals(holder.getReverseMapping(series).map(_.getData(0)).toSet, rows.map(_._1).toSet)
  }

  test("wind rose shares count calm records: one record of ten per sector reaches 10%") {
    // Six calm records join the four rows, making ten. A sector holding one record then has a
    // share of 1/10 = 0.1, which must be the polar axis's upper bound.
    val calm = (1 to 6).map(_ => new DataRecord(schema, Array[AnyRef]("Calm", Double.box(0.0), Double.box(0.0), Double.box(0.0),
      new Date(1700000000000L), Double.box(0.0), Double.box(0.1))))
    val t = new WindRoseType(); t.setDirectionSource(field("dir")); t.setForceSource(field("force"))
    val c = chart("WindRose", t)
    val jc = ChartRenderFactory.getRenderer(c).getChart(null, ChartDataFactory.getDatasetHolder(new DataTable("w", schema, table.getRecords ++ calm), c))
    assertEqualsDouble(jc.getPlot.asInstanceOf[org.jfree.chart.plot.PolarPlot].getAxis.getUpperBound, 0.1, 1e-9)
  }

  test("a meter interval reads and writes min and max as its lower and upper bounds") {
    val sax = new MeterIntervalSAX()
    // The SAX handler parses the element into a MeterInterval; MeterIntervalSAXOut then writes its
    // attributes back.
    javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser()
      .parse(new org.xml.sax.InputSource(new java.io.StringReader("<meter-interval min=\"10\" max=\"20\"/>")), sax)
    val mi = sax.getObject.asInstanceOf[MeterInterval]
    val attrs = new org.xml.sax.helpers.AttributesImpl(); new MeterIntervalSAXOut().buildAttributes(mi, attrs)
    // Bounds parse as the doubles 10.0 and 20.0 and are written back in Double's text form.
    assertEquals((mi.getMin, mi.getMax, attrs.getValue("min"), attrs.getValue("max")), (10.0, 20.0, "10.0", "20.0"))
  }

  test("a 3D category UI copies its camera angles to an element") {
    val ui = new Category3dUi(); ui.setCameraX(0.1); ui.setCameraY(0.2); ui.setCameraZ(0.3)
    // copyAttrs writes camera-x, camera-y and camera-z as the text of each double.
    val e = new com.alvator.jdom.Element("category-3d-ui"); ui.copyAttrs(e)
    assertEquals(Seq("x", "y", "z").map(a => e.getAttributeValue("camera-" + a)), Seq("0.1", "0.2", "0.3"))
  }

  test("a pie chart is drawn on its configured background colour") {
    val t = new PieType(); t.setKeySource(field("name")); t.setValueSource(list(sum("y")))
    // The yellow background is set after chart() has set white, so it replaces white.
    val c = chart("Pie", t); c.setBackgroundColor(Color.yellow)
    val img = ChartRenderFactory.getRenderer(c).getChart(null, ChartDataFactory.getDatasetHolder(table, c)).createBufferedImage(400, 300)
    // Pixel (2, 2) is the same corner sample that the first test treats as background.
    assertEquals(img.getRGB(2, 2), Color.yellow.getRGB)
  }

  test("StandardColor names the closest standard colour, as its main prints") {
    val out = new java.io.ByteArrayOutputStream()
    val saved = System.out
    // System.out is swapped only for the call and restored in finally, so a failing main cannot
    // leave later output captured.
    System.setOut(new java.io.PrintStream(out, true))
    try com.alvator.ui.StandardColor.main(Array.empty) finally System.setOut(saved)
    assertEquals(out.toString.trim, "Purple")
  }
}
