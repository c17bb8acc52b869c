/*
 * Builds a DataSchema from a schema XML element and adds helpers to any DataSchema through an
 * implicit conversion to RichSchema. Parsing reads each column child through SchemaColumn, turns
 * it into a schema item with its attributes, and then applies the date, time and timestamp format
 * attributes. In the wrapper, the lazily computed primary-key indices drive the conversion of key
 * selections. The other selection converters find a column's type by name and wrap strings as
 * typed Values.
 */
package com.alvator.data

import scala.language.implicitConversions
import scala.jdk.CollectionConverters._
import scala.xml._
import com.alvator.arch.LoggingHelper
import com.alvator.arch.XMLUtil._
import com.alvator.data2.{DataSchema, DataType, SchemaHelper}
import com.alvator.data2.attributes.PrimaryKey

object RichSchema {

    implicit def schema2rich(schema: DataSchema): RichSchema = new RichSchema(schema)

    val SCHEMA = "schema"
    val NS_DATASOURCE = "http://www.datasource-ns.example/DataSource"

    def apply(s: Node): DataSchema = {
        require(s.label == SCHEMA)

        // Only the exact text "Yes" turns on case sensitivity; "yes" or "true" give false.
        val caseSensitive = "Yes" == textOrFail(s, "@case-sensitive")

        // Columns keep document order, which fixes the indices that pkIdxs, types and names rely
        // on.
        val cols = for (c <- s \ "column") yield SchemaColumn(c)
        val schemaItems = cols.map(c =>
            new com.alvator.data2.SchemaItem(c.name, DataType.getInstance(c.dtype),
                new com.alvator.data2.DataAttributes(c.attrs.asJava)))
            .toArray
        val schema = new DataSchema(caseSensitive, schemaItems)
        schema.dateFormat(text(s, "@date-format"))
        schema.timeFormat(text(s, "@time-format"))
        schema.timestampFormat(text(s, "@timestamp-format"))

        schema
    }
}

class RichSchema(val schema: DataSchema) extends LoggingHelper {

    import RichSchema._

    /**
     * Pairs each column having a PrimaryKey attribute with it and orders them by key sequence,
     * e.g. sequence 2 on column 0 and 1 on column 3 gives List(3, 0); empty when no column is a
     * key.
     */
    lazy val pkIdxs: List[Int] = (for (
        i <- 0 until schema.getColumnCount;
        attr <- Option(schema.getAttribute(i, classOf[PrimaryKey]))
    ) yield (i, attr)).sortBy(m => m._2.getSequence).map(m => m._1).toList

    lazy val pkTypes: List[DataType] = pkIdxs map schema.getColumnType

    /**
     * Throws instead of returning an empty list, so callers needing a key fail early.
     */
    def unSafePKIndices: List[Int] = { val r = pkIdxs; if (r.isEmpty) throw new IllegalStateException("No primary key(s) available!"); r }

    def names: IndexedSeq[String] = for (i <- 0 until schema.getColumnCount) yield schema.getColumnName(i)

    def types: IndexedSeq[DataType] = for (i <- 0 until schema.getColumnCount) yield schema.getColumnType(i)

    def items: IndexedSeq[SchemaItem] = for (i <- 0 until schema.getColumnCount) yield buildItem(i)

    def item(idx: Int): SchemaItem = buildItem(idx)

    def itemOption(name: String): Option[SchemaItem] = {
        val idx = schema.getColumnIndex(name)
        // A negative index means the name is unknown.
        if (idx >= 0) Some(buildItem(idx)) else None
    }

    def containsColumnNames(ns: Set[String]): Boolean = ns subsetOf names.toSet

    private def buildItem(idx: Int): SchemaItem =
        // Null attributes become an empty DataAttributes so items never carry null.
        new SchemaItem(schema.getColumnName(idx), schema.getColumnType(idx),
            Option(schema.getAttributes(idx)).getOrElse(new com.alvator.data2.DataAttributes))

    /** Save schema */
    def saveSchema(): Elem = SchemaHelper.toXML(schema)

    def convertPKSelections(sel: Set[List[String]]): Set[PKValue] =
        // zip pairs strings with key types in key order; surplus strings are dropped, e.g.
        // List("7","x","y") against two key columns keeps only "7" and "x".
        sel.map(list => PKValue(list.zip(pkTypes).map(m => Value(m._1, m._2))))

    def convertSelections(sel: Set[String]): Set[Value] = {
        // Uses the type of the first key column and throws IllegalStateException when there is no
        // key.
        val dtype = types(unSafePKIndices(0))
        sel.map(s => Value(s, dtype))
    }

    def convertSelections(col: String, sel: Set[String]): Set[Value] = {
        // An unknown column is logged and yields an empty set rather than throwing.
        if (-1 == schema.getColumnIndex(col)) {
            log.warn("convertSelections col " + col + " not found.")
            Set()
        } else {
            val dtype = types(schema.getColumnIndex(col))
            for (s <- sel) yield {
                Value(s, dtype)
            }
        }
    }

    def convertOptionSelection(col: String, sel: Option[String]): Option[Value] = {
        val idx = schema.getColumnIndex(col)
        if (idx == -1) {
            log.warn("convertOptionSelection col " + col + " not found.")
            None
        } else {
            val dtype = types(idx)
            sel match {
                case Some(s) => Some(Value(s, dtype))
                case None => None
            }
        }
    }

    /**
     * The default pattern is skipped, so the schema's current format stays as it is.
     */
    def dateFormat(df: Option[String]): Unit = if (df.isDefined && df.get != "yyyy-MM-dd") schema.setDateFormat(df.get)

    def timeFormat(tf: Option[String]): Unit = if (tf.isDefined && tf.get != "HH:mm:ss") schema.setTimeFormat(tf.get)

    def timestampFormat(tf: Option[String]): Unit = if (tf.isDefined && tf.get != "yyyy-MM-dd HH:mm:ss") schema.setTimestampFormat(tf.get)

}
