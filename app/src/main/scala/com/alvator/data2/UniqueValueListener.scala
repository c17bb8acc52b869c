/*
 * Forwards only the first occurrence of each value in one named column, as single-column records,
 * and acts as the source of those records with a one-column schema. startData has to run before
 * records arrive, because it resolves the column index, builds that schema and clears the seen
 * values. Group events are swallowed, so downstream sees one flat stream.
 */
package com.alvator.data2

import scala.jdk.CollectionConverters._
import scala.sys._
import scala.collection.mutable.HashSet
import java.util.List

class UniqueValueListener(
  private[this] val dl: DataListener,
  private[this] val column: String
) extends DataListener2 with IDataSource {

  private var _idx: Int = -1
  private var _schema: DataSchema = new DataSchema
  private val _set = HashSet[Object]()

  override def startData(src: IDataSource) = {
    val schema = src.getSchema
    // If the column is not found the index is negative, the schema stays empty and processRecord
    // drops every record.
    _idx = schema.getColumnIndex(column)
    val sb = new SchemaBuilder(true)
    if (_idx >= 0) {
      sb.add(
        new SchemaItem(
          schema.getColumnName(_idx),
          schema.getColumnType(_idx),
          schema.getAttributes(_idx)
        )
      )
    }
    _schema = sb.getSchema

    _set.clear()

    dl.startData(this)
  }

  override def startGroup(group: DataGroup) = {}

  override def processRecord(record: DataRecord): Boolean = if (_idx >= 0) {
    val data = record.getData(_idx)
    // Values are compared by equals and hashCode, so the input "a", "b", "a" forwards "a" then
    // "b". A duplicate returns true to keep reading, and a downstream false is passed back up.
    if (_set.contains(data)) {
      true
    } else {
      _set += data
      dl.processRecord(new DataRecord(_schema, Array[Object](data)))
    }
  } else {
    true
  }

  override def endGroup(group: DataGroup) = {}

  override def endData(src: IDataSource) = dl.endData(this)

  override def getAdapter[T](cls: Class[T]): T = null.asInstanceOf[T]

  override def getName: String = ""

  override def getDescription: String = ""

  override def getType: String = "UniqueValueListener"

  override def getParameters: List[Parameter] = (Nil: Seq[Parameter]).asJava

  override def getSchema: DataSchema = this._schema

  /**
   * Can only receive pushed data, not be a starting point for a push.
   */
  override def pushTo(cxt: PushContext, dl: DataListener): Unit =
    error("Can't pushTo a UniqueValueListener")
}
