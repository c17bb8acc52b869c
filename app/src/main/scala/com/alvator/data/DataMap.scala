/*
 * DataMap is a name-keyed bag of values that converts to and from schema-ordered DataRecord
 * arrays, and HashDataMap backs it with a mutable hash map. DataMap.apply copies each schema
 * column of a record in, and toRecord lays the values out again in another schema's column order.
 * put changes the map in place, while every including variant copies into a new map and leaves the
 * receiver unchanged.
 */
package com.alvator.data

import scala.collection.mutable.HashMap

import com.alvator.data2.{DataRecord, DataSchema}

trait DataMap {
  def has(name: String): Boolean
  def get(name: String): AnyRef
  def put(name: String, data: AnyRef): Unit
  def including(name: String, value: AnyRef): DataMap
  def toRecord(schema: DataSchema): DataRecord
  def items(): Map[String, AnyRef]
  def getSubstitutionMap(schema: DataSchema): Map[String, String]
}

object DataMap {
  def apply(record: DataRecord): DataMap = {
    val dm = new HashDataMap
    dm.fromRecord(record)
    dm
  }
}

class HashDataMap extends DataMap {

  private val data = new HashMap[String, AnyRef]()

  def fromRecord(record: DataRecord): Unit = {
    val schema = record.getSchema
    val array = record.getData
    // Reads array(idx) for each schema column, so the data array must hold at least getColumnCount
    // entries; existing entries are kept or overwritten, never cleared.
    data.sizeHint(array.length)
    val count = schema.getColumnCount
    for (idx <- 0 until count) {
      data.put(schema.getColumnName(idx), array(idx))
    }
  }

  def has(name: String): Boolean = {
    data.contains(name)
  }

  def get(name: String): AnyRef = {
    // A missing name and a stored null both give null; use has to tell them apart.
    data.getOrElse(name, null)
  }

  def put(name: String, value: AnyRef): Unit = {
    data.put(name, value)
  }

  def including(name: String, value: AnyRef): DataMap = {
    val ret = new HashDataMap
    ret.data ++= this.data
    ret.data.put(name, value)
    ret
  }

  def including(map: HashDataMap): HashDataMap = {
    val ret = new HashDataMap
    ret.data ++= this.data
    // On duplicate names the argument's values win over this map's.
    ret.data ++= map.data
    ret
  }

  def including(map: Map[String,AnyRef]): HashDataMap = {
    val ret = new HashDataMap
    ret.data ++= this.data
    ret.data ++= map
    ret
  }

  def toRecord(schema: DataSchema): DataRecord = {
    val array = new Array[AnyRef](schema.getColumnCount)
    val count = schema.getColumnCount
    for (idx <- 0 until count) {
      // Names the map lacks become null and names outside the schema are dropped, e.g. {a->1,
      // z->2} with columns [a, b] gives [1, null].
      array(idx) = data.getOrElse(schema.getColumnName(idx), null)
    }
    new DataRecord(schema, array)
  }

  def items(): Map[String, AnyRef] = data.toMap

  // Only entries naming a schema column are kept, formatted by the column's type
  def getSubstitutionMap(schema: DataSchema): Map[String, String] = {
    Map.empty[String,String] ++ (data flatMap (pair => {
      val idx = schema.getColumnIndex(pair._1)
      if (idx >= 0) {
        val dt = schema.getColumnType(idx)
        val s = schema.format(dt, pair._2)
        Some((pair._1, s))
      } else None
    } ))
  }

  override def toString: String = data.toString
}
