package com.alvator.data
package transform

import com.alvator.arch.ARM
import com.alvator.arch.param.ParameterSet
import com.alvator.arch.XMLUtil._
import com.alvator.data2.{DataSchema, PushContext, SchemaBuilder}

import scala.xml.Node
import scala.jdk.CollectionConverters._

class ReorderTransform(val fields: List[String]) extends Transform {
  val typeName: String = ReorderTransform.TypeName

  def field: String = ""

  def copy(): ReorderTransform = new ReorderTransform(fields)

  def xml: Node = <transform type={ReorderTransform.TypeName}>
  {fields.map(f => <field name={f}/>)}
  </transform>

  def label: String = "Reorder"

  def description: String = fields.mkString(",")

  def destination: String = ""

  def schema(in: DataSchema): DataSchema = {
    val sb = new SchemaBuilder(in)
    sb.order(fields.asJava)
    sb.getSchema
  }

  def canWorkWith(s: DataSchema): Boolean =
    fields.forall(getColumnIndex(s, _) >= 0)

  def parameters: ParameterSet = ParameterSet.Empty

  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = new Transformer {
    val schema: DataSchema = ReorderTransform.this.schema(in)

    def startData(): TransformOut = NothingOut

    def processRecord(dm: DataMap): TransformOut = DataMapOut(dm)

    def endData(): TransformOut = NothingOut
  }
}

object ReorderTransform extends TransformBuilder {
  val TypeName: String = "reorder"

  def apply(xml: Node): ReorderTransform = {
    val fields = (xml \ "field").map(textOrFail(_, "@name"))
    new ReorderTransform(fields.toList)
  }
}
