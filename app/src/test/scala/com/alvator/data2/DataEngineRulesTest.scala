/*
 * Unit checks of data-engine rules that need no outside data: placeholder substitution and
 * parameter extraction, adapter lookup, FunctionFactory aggregates, prefixed derived sources,
 * decimal edge cases, XML definition round trips and Node parent linking. Tests that touch the
 * Elixir container call init from DataEngineEnv first. init is a lazy val, so the config and
 * services are registered once per run, and any service already present is kept.
 */
package com.alvator.data2

import scala.jdk.CollectionConverters._

import com.alvator.canvas.graph.{Node, RelType}
import com.alvator.data2.datasource.DataSourceDefinition
import com.alvator.data2.datasource.derivative.{DerivedDataSource, Prefix}
import com.alvator.data2.datasource.xml.XMLDataSource
import com.alvator.data2.function.{FunctionFactory, RangedFunction}

import DataEngineEnv._

class DataEngineRulesTest extends munit.FunSuite {

  test("placeholders take the value, else the default; dependencies are cut off and scripts run") {
    init
    val values = new ArgumentMap.CallbackMap
    values.put("a", "A")
    // ${a} takes the value A. ${b#Long#7} has no value, so it takes its default 7. ${c<a,b>##x}
    // gives x. ${=...} runs as a script and gives S. In ${d##a\}b} the escaped brace belongs to
    // the default a}b.
    val text = """${a} ${b#Long#7} ${c<a,b>##x} ${="s".toUpperCase()} ${d##a\}b}"""
    assertEquals(ArgumentMap.substitute(text, values), "A 7 x S a}b")
    val params = ArgumentMap.extractListofParameters(text).asScala.toList
    // Parameters come in order of appearance as name, type and default, with empty text where none
    // is written; the script placeholder adds none.
    assertEquals(params.map(p => (p.getName, p.getType, p.getDefaultValue)), List(("a", "", ""), ("b", "Long", "7"), ("c", "", "x"), ("d", "", "a}b")))
  }

  test("a url: parameter the context can't serve substitutes as empty text") {
    init
    // The brackets show that the unserved url: placeholder becomes empty text instead of staying
    // in the output or throwing.
    assertEquals(new DefaultPushContext().substitute("[${url:http://127.0.0.1/x}]"), "[]")
  }

  test("NullDataListener adapts to nothing but IAdaptable") {
    val dl = new NullDataListener
    // A type the listener does not implement gives null rather than an exception.
    assertEquals(dl.getAdapter(classOf[IDataSource]), null)
    assert(dl.getAdapter(classOf[com.alvator.arch.IAdaptable]) eq dl)
  }

  test("aggregate functions named in reports") {
    def run(name: String, values: AnyRef*): AnyRef = {
      val f = FunctionFactory.newFunction(DataType.STRING, name)
      values.foreach(f.update)
      f.getResult
    }
    // Count includes the null (3). CountDistinct ignores it (a, a, b gives 2). Avg skips the
    // non-numeric x, so (1+4)/2 = 2.5. Average with no values is null. CommaSeparatedSet keeps
    // first-seen order without repeats.
    assertEquals(run("Count", "a", null, "b"), Long.box(3))
    assertEquals(run("CountDistinct", "a", null, "a", "b"), Long.box(2))
    assertEquals(run("Avg", Double.box(1), "x", Long.box(4)), Double.box(2.5))
    assertEquals(run("Average"), null)
    assertEquals(run("CommaSeparatedSet", "b", "a", "b"), "b, a")
    // The median of 1, 2, 4, 10 is the mean of the middle pair: (2+4)/2 = 3.
    val dec = FunctionFactory.newFunction(DataType.DECIMAL, "Median")
    Seq("1", "4", "2", "10").foreach(v => dec.update(new java.math.BigDecimal(v)))
    assertEquals(dec.getResult, new java.math.BigDecimal("3"))
  }

  test("a derived source with a prefix and no derivatives gives prefixed names to its schema and its records") {
    val schema = new DataSchema(false, Array("ID", "NAME"), Array(DataType.LONG, DataType.STRING))
    val ds = new DerivedDataSource("d", new DataTable("t", schema, Array(new DataRecord(schema, Array[AnyRef](Long.box(1), "ann")))))
    // The prefix is set after construction, yet it must still rename both the schema columns and
    // the built records.
    ds.setPrefix(Prefix.getInstance("p_"))
    def names(s: DataSchema) = (0 until s.getColumnCount).map(s.getColumnName).toList
    // DataTable.build pushes the source into a table, so its records carry the derived schema as
    // pushed.
    val records = DataTable.build(new DefaultPushContext, ds).getRecords.toList
    assertEquals(names(ds.getSchema), List("p_ID", "p_NAME"))
    assertEquals(records.map(r => (names(r.getSchema), r.getData.toList)), List((List("p_ID", "p_NAME"), List[AnyRef](Long.box(1), "ann"))))
  }

  test("decimal percentages of a zero or empty range give null") {
    val zero = new java.math.BigDecimal("0.00")
    // Each case divides by zero: percent of a zero total, or percent of count over an empty range.
    // The result must be null, not an exception.
    for ((name, range) <- Seq("Percent" -> Array[AnyRef](zero), "Percent100" -> Array[AnyRef](zero),
                              "PercentCount" -> Array[AnyRef](), "PercentCount100" -> Array[AnyRef]())) {
      val f = FunctionFactory.newFunction(DataType.DECIMAL, name).asInstanceOf[RangedFunction]
      f.setRange(range)
      f.update(zero)
      assertEquals(f.getResult, null, name)
    }
  }

  test("variance and standard deviation of a decimal column with fewer than two values are NaN, its average with none is NaN") {
    val schema = new DataSchema(false, Array("AMOUNT"), Array(DataType.DECIMAL))
    val table = new DataTable("t", schema, Array(new DataRecord(schema, Array[AnyRef](new java.math.BigDecimal("2.5"))),
      new DataRecord(schema, Array[AnyRef](null))))
    // After the null, only 2.5 is left, which is too few values for variance and standard
    // deviation, so both are NaN.
    assert(table.variance(table.getGroups, 0).doubleValue.isNaN)
    assert(table.standardDeviation(table.getGroups, 0).doubleValue.isNaN)
    // The group covers no values, so its average is NaN rather than an error.
    assert(table.average(new GroupNode(1, 1), 0).doubleValue.isNaN)
  }

  test("an XML source definition saves and loads back its columns") {
    val ds = load(definition("people", "XML", Seq("ID" -> "Long", "NAME" -> "String"),
      """<ds:xml url="file:/x.html" root-xpath="//tr" html="Yes"><ds:column name="NAME" xpath="td[2]" merge="Comma"/></ds:xml>"""))
      .asInstanceOf[XMLDataSource]
    // The definition is saved and loaded back, and the loop checks the original and the copy by
    // the same expectations.
    val again = DataSourceDefinition.load(null, DataSourceDefinition.save(ds)).asInstanceOf[XMLDataSource]
    for (x <- Seq(ds, again)) {
      assertEquals((x.getURL, x.getRootXPath, x.isHTML, x.isEDIFACT), ("file:/x.html", "//tr", true, false))
      // ID has no ds:column inside ds:xml, so it gets an empty XPath and the Space merge; NAME
      // keeps td[2] and Comma.
      assertEquals((0 until x.getColumnCount).map(i => (x.getColumn(i).getXPath, x.getColumn(i).getMerge.getName)),
        IndexedSeq(("", "Space"), ("td[2]", "Comma")))
    }
  }

  test("a node made a child with connectTo already has its parent when the parent's structure event fires") {
    val child = new Node
    var parentSeen: Node = null
    // The override records the child's parent at the moment the event fires, so the check proves
    // connectTo links the parent before it notifies.
    val parent = new Node { override def fireStructureChanged(): Unit = parentSeen = child.getParent }
    parent.connectTo(child, RelType.Owns)
    assert(parentSeen eq parent)
  }
}
