package com.alvator.data.transform

import com.alvator.data._
import com.alvator.data2.DataType._
import com.alvator.data2.{DataSchema, DataType, PushContext, SchemaBuilder, SchemaItem}
import scala.jdk.CollectionConverters._
import scala.xml._
import com.alvator.arch._, XMLUtil._, param._

object UnpivotTransform extends TransformBuilder {
  val TypeName = "unpivot"

  def apply(xml: Node) = {
    val fields = (xml \ "field").map(n => textOrFail (n, "@name")).toSet
    val keyColumn = textOrFail (xml, "@key-column")
    val valueColumn = textOrFail (xml, "@value-column")

    new UnpivotTransform (fields, keyColumn, valueColumn)
  }
}


class UnpivotTransform(val fields: Set[String], val keyColumn: String, val valueColumn: String)
    extends Transform  {
  override
  val typeName = UnpivotTransform.TypeName
  override
  def field: String = ""

  def copy(): UnpivotTransform = new UnpivotTransform(fields, keyColumn, valueColumn)
  def xml: Node =
    <transform type={UnpivotTransform.TypeName} key-column={keyColumn} value-column={valueColumn}>
  {fields.map(f => <field name={f}/>)}
  </transform>

  def label: String = "unpivot"
  def description: String = keyColumn + "," + valueColumn
  def destination: String = ""

  def schema(in: DataSchema): DataSchema = {
    val pivot = new SchemaBuilder(in)
    pivot.discard(fields.asJava)
    val dataTypes = pivot.getSchema.getColumns.asScala.map(_.`type`).toSet
    val bestFit = getBestFit(dataTypes)
    val out = new SchemaBuilder(in)
    out.retain(fields.asJava)
    out.add(new SchemaItem(keyColumn, STRING))
    out.add(new SchemaItem(valueColumn, bestFit))
    out.getSchema
  }

  def canWorkWith(s: DataSchema): Boolean = fields.forall(f => getColumnIndex(s, f) >= 0)

  def parameters: ParameterSet = ParameterSet.Empty

  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = new Transformer {
    val schema: DataSchema = UnpivotTransform.this.schema(in)

    val bestFit: DataType = schema.getColumnType(schema.getColumnCount - 1)

    val unpivotFields: List[String] = {
      val sb = new SchemaBuilder(in)
      sb.discard(fields.asJava)
      sb.getSchema.getColumns.asScala.map(_.name).toList
    }

    def startData(): TransformOut = NothingOut

    def processRecord(dm: DataMap): TransformOut = {
      val base = new HashDataMap
      fields.foreach(f => base.put(f, dm.get(f)))
      val maps = unpivotFields.map { f => base including Map(keyColumn -> f, valueColumn -> dm.get(f)) }
      ListOut(maps)
    }

    def endData(): TransformOut = NothingOut
  }

  // A single shared column type is kept as is; mixed types fall back to STRING.
  private def getBestFit(set: Set[DataType]): DataType = {
    if (set.isEmpty) DataType.UNKNOWN
    else if (set.size == 1) set.head
    else DataType.STRING
  }
}
