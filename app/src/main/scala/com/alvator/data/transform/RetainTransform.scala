package com.alvator.data.transform

import com.alvator.arch.ARM
import com.alvator.arch.param.ParameterSet
import com.alvator.arch.XMLUtil.textOrFail
import com.alvator.data.DataMap
import com.alvator.data2.DataSchema
import com.alvator.data.DataMapOut
import com.alvator.data.NothingOut
import com.alvator.data.Transformer
import com.alvator.data2.SchemaBuilder
import com.alvator.data.Transform
import com.alvator.data.TransformBuilder
import com.alvator.data.TransformOut
import com.alvator.data2.PushContext

import scala.jdk.CollectionConverters._
import scala.xml.Elem
import scala.xml.Node

object RetainTransform extends TransformBuilder {
  val TypeName = "retain"
  
  def apply(xml: Node): RetainTransform = {
    val fields = (xml \ "field").map(textOrFail(_, "@name")).toSet
    new RetainTransform(fields)
  }
}  

class RetainTransform(val fields: Set[String]) extends Transform {
  val typeName = RetainTransform.TypeName
  
  def field: String = ""
  
  def copy(): RetainTransform = new RetainTransform(fields)

  def xml: Node = {
    <transform type={RetainTransform.TypeName}>
  {fields.map(fieldElem)}
  </transform>
  }
  
  def label: String = "Retain"
  
  def description: String = fields.mkString(",")
  
  def destination: String = ""
  
  def schema(in: DataSchema): DataSchema = {
    val sb = new SchemaBuilder(in)
    sb.retain(fields.asJava)
    sb.getSchema
  }
  
  def canWorkWith(s: DataSchema): Boolean = fields.forall(f => getColumnIndex(s, f) >= 0)
  
  def parameters: ParameterSet = ParameterSet.Empty
  
  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = {
    // records pass through unchanged; only the schema is narrowed
    new Transformer {
      val schema = RetainTransform.this.schema(in)
      
      def startData(): TransformOut = NothingOut

      def processRecord(dm: DataMap): TransformOut = DataMapOut(dm)

      def endData(): TransformOut = NothingOut
    }
  }
  
  private def fieldElem(f: String): Elem = <field name={f}/>
}
