package com.alvator.data.transform

import com.alvator.data.DataMap
import com.alvator.data2.DataSchema

/**
 * The fields of the record being transformed, as text for templates: a name is defined when the
 * record holds it, and its value is formatted by the type of its column in the schema.
 */
class TransformEnv(schema: DataSchema) extends PartialFunction[String, String] {
  private var data: DataMap = null

  def setData(dm: DataMap): Unit = data = dm

  def isDefinedAt(name: String): Boolean = data != null && data.has(name)

  def apply(name: String): String = {
    val value = data.get(name)
    val idx = schema.getColumnIndex(name)
    if (idx >= 0) schema.format(schema.getColumnType(idx), value)
    else if (value == null) null
    else String.valueOf(value)
  }
}
