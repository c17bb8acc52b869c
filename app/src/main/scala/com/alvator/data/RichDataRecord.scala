/*
 * Wraps a DataRecord so its columns can be read as typed Value objects, by index or column name,
 * and builds its primary key from the schema's key column indexes. The companion supplies the
 * implicit conversion and builds records from XML.
 */
package com.alvator.data

import scala.language.implicitConversions
import scala.xml.Node

import com.alvator.data2.{DataRecord, DataSchema, DataType}

object RichDataRecord {
  implicit def record2rich(record: DataRecord): RichDataRecord = new RichDataRecord(record)

  def apply(ds: DataSchema, n: Node): DataRecord = {
    // The n-th "field" element's text fills column n, parsed with that column's schema type.
    val z = (n \ "field").map(_.text).zipWithIndex
    val arr = z.map { case (v, idx) => ds.parse(ds.getColumnType(idx), v) }.toArray
    new DataRecord(ds, arr)
  }
}

class RichDataRecord(val record: DataRecord) {
  import RichSchema._
  val schema = record.getSchema
  def key = PKValue(schema.pkIdxs.map(idx => value(idx)))
  def value(idx: Int) = {
    val item = schema.item(idx)
    val data = record.getData(idx)
    Value(data, item.dataType)
  }
  /**
   * Unlike value(idx), this ignores the schema's type and wraps the data with the type the caller
   * gives.
   */
  def value(idx: Int, dtype: DataType) = {
    val data = record.getData(idx)
    Value(data, dtype)
  }
  def value(col: String): Value = value(schema.getColumnIndex(col))
}
