/*
 * Converts a DataSchema to and from a JDOM "schema" element in the datasource namespace, with
 * Scala XML variants that pass through XMLContent, and builds a DataSchema from JDBC result-set
 * metadata. fromJDOM and toJDOM mirror each other: case sensitivity is stored as "Yes"/"No", and
 * each column becomes a "column" element with name and type attributes and one child element per
 * data attribute. When reading, a missing format attribute leaves the schema's own format. When
 * writing, a format equal to the pattern tested here is left out.
 */
package com.alvator.data2

import java.sql.ResultSetMetaData
import java.sql.Types._

import scala.jdk.CollectionConverters._
import scala.xml.Elem
import com.alvator.data2.Data2Constants._
import com.alvator.data.RichSchema
import com.alvator.data2.attributes.Nullable
import com.alvator.jdom.Element
import com.alvator.arch.xml._

object SchemaHelper {
  def names(s: DataSchema): String = {
    new RichSchema(s).names.mkString("(", ",", ")")
  }

  /**
   * Any other element name or namespace is rejected before anything is read, so a caller gets an
   * IllegalArgumentException instead of an empty schema.
   */
  def fromJDOM(e: Element): DataSchema = {
    if (e.getName != "schema"
      || e.getNamespace != NS_DATASOURCE) {
      throw new IllegalArgumentException(
        "Element \"" + e.getName + "\" is not a ds:schema"
      )
    }

    // Only the exact string "Yes" turns case sensitivity on, so "yes", "No" or a missing attribute
    // all give false.
    val caseSensitive = "Yes".equals(e.getAttributeValue("case-sensitive"))

    val columns = e.getChildren("column", NS_DATASOURCE).asInstanceOf[java.util.List[Element]]
    val schemaItems = for (column <- columns.asScala) yield {
      val name = column.getAttributeValue("name").trim()
      val dataType = DataType.getInstance(column.getAttributeValue("type"))

      val attrList = column.getChildren("attribute", NS_DATASOURCE)
      val attrs = new DataAttributes()
      for (attr <- attrList.asScala) {
        // The factory's result is wrapped in Option, so attribute elements for which it returns
        // null are dropped instead of being added.
        Option(DataAttribute.newDataAttribute(attr.asInstanceOf[Element])) foreach {a =>
          attrs.addAttribute(a)
        }
      }

      new SchemaItem(name, dataType, attrs)
    }

    // Columns keep their document order, which fixes the column indexes of the resulting schema.
    val schema = new DataSchema(caseSensitive, schemaItems.toArray)

    // Now for the formats
    Option(e.getAttributeValue("date-format")) foreach {format =>
      schema.setDateFormat(format)
    }
    Option(e.getAttributeValue("time-format")) foreach {format =>
      schema.setTimeFormat(format)
    }
    Option(e.getAttributeValue("timestamp-format")) foreach {format =>
      schema.setTimestampFormat(format)
    }

    schema
  }

  def fromXML(e: Elem): DataSchema = {
    fromJDOM(XMLContent(e).jdom)
  }

  def toXML(ds: DataSchema): Elem = {
    XMLContent(toJDOM(ds)).xml
  }

  /**
   * The column name is trimmed again on output, so names round-trip without surrounding spaces.
   */
  def toJDOM(ds: DataSchema): Element = {
    val schema = new Element("schema", NS_DATASOURCE)
    setAttribute(schema, "case-sensitive", ds.isCaseSensitive())

    // Formats are only written when they differ from the defaults
    val dateFormat = ds.getDateFormat
    // For example, "dd/MM/yyyy" is written but "yyyy-MM-dd" is not; a null or empty format is also
    // skipped by setAttribute.
    if ("yyyy-MM-dd" != dateFormat) {
      setAttribute(schema, "date-format", dateFormat)
    }
    val timeFormat = ds.getTimeFormat
    if ("HH:mm:ss" != timeFormat) {
      setAttribute(schema, "time-format", timeFormat)
    }
    val timestampFormat = ds.getTimestampFormat
    if ("yyyy-MM-dd HH:mm:ss" != timestampFormat) {
      setAttribute(schema, "timestamp-format", timestampFormat)
    }

    for (si <- ds.getColumns.asScala) {
      val column = new Element("column", NS_DATASOURCE)
      column.setAttribute("name", si.name.trim)
      column.setAttribute("type", si.`type`.getTypeName)

      for (da <- si.attrs.getAttributes.asScala) {
        column.addContent(da.getElement())
      }

      schema.addContent(column)
    }

    schema
  }

  /**
   * Columns are read by label, so SQL aliases become schema names, and JDBC indexes run from 1 to
   * the column count inclusive.
   */
  def getSchemaFromMetaData(md: ResultSetMetaData): DataSchema = {
    val count = md.getColumnCount
    val sb = new SchemaBuilder(true, true)
    (1 to count) foreach { i =>
      val name = md.getColumnLabel(i)
      val sqlType = md.getColumnType(i)
      val dt = getDataTypeFromJDBC(sqlType)

      val attrs = new DataAttributes()
      // A Nullable attribute is added only when the driver is definite; columnNullableUnknown adds
      // none.
      md.isNullable(i) match {
        case ResultSetMetaData.columnNoNulls =>
          attrs.addAttribute(new Nullable(false))
        case ResultSetMetaData.columnNullable =>
          attrs.addAttribute(new Nullable(true))
        case _ =>
      }

      sb.add(name, dt, attrs)
    }

    sb.getSchema
  }

  /**
   * Several SQL codes collapse into one type: TINYINT through BIGINT give LONG, and NUMERIC,
   * FLOAT, REAL and DOUBLE give DOUBLE, while DECIMAL stays DECIMAL. Any code not listed, such as
   * NCLOB, yields UNKNOWN.
   */
  def getDataTypeFromJDBC(sqlType: Int): DataType = sqlType match {
    case ROWID |
         ARRAY |
         DATALINK |
         DISTINCT |
         JAVA_OBJECT |
         NULL |
         OTHER |
         REF |
         SQLXML |
         STRUCT =>
      DataType.UNKNOWN
    case BIT | BOOLEAN =>
      DataType.BOOLEAN
    case TINYINT | SMALLINT | INTEGER | BIGINT =>
      DataType.LONG
    case NUMERIC | FLOAT | REAL | DOUBLE =>
      DataType.DOUBLE
    case DECIMAL =>
      DataType.DECIMAL
    case CHAR | VARCHAR | LONGVARCHAR | NCHAR | NVARCHAR | CLOB =>
      DataType.STRING
    case DATE =>
      DataType.DATE
    case TIME =>
      DataType.TIME
    case TIMESTAMP =>
      DataType.TIMESTAMP
    case BINARY | VARBINARY | LONGVARBINARY | BLOB =>
      DataType.BYTE_ARRAY
    case _ =>
      DataType.UNKNOWN
  }

  /**
   * A null or empty value leaves the attribute off, which fromJDOM then reads as absent.
   */
  protected def setAttribute(parent: Element, name: String, value: String): Unit = {
    if (value != null && value.length() > 0) {
      parent.setAttribute(name, value)
    }
  }

  /**
   * Writes the same "Yes"/"No" spelling that fromJDOM tests for.
   */
  protected def setAttribute(parent: Element, name: String, value: Boolean): Unit = {
    parent.setAttribute(name, if (value) "Yes" else "No")
  }
}
