package com.alvator.data.transform

import scala.jdk.CollectionConverters.MapHasAsScala

import com.alvator.arch.{ARM, LoggingHelper, XMLUtil}
import com.alvator.arch.param.{ParameterSet, Template}
import com.alvator.data._
import com.alvator.data.RichPushContext.cxt2Rich
import com.alvator.data2.{DataAttributes, DataSchema, DataType, PushContext, SchemaBuilder}

object ConstantTransform extends TransformBuilder {
  val TypeName = "constant"

  def apply(xml: scala.xml.Node) = {
    val field = XMLUtil.textOrFail(xml, "@field")
    val dataType = DataType.getInstance(XMLUtil.textOrFail(xml, "@dataType"))
    val param1 = Template(XMLUtil.textOrFail(xml, "@param1"))

    new ConstantTransform(field, dataType, param1)
  }
}

class ConstantTransform(
  val field: String,
  val dataType: DataType,
  val param1: Template
) extends Transform with LoggingHelper {
  val typeName: String = ConstantTransform.TypeName

  def copy(): ConstantTransform =
    new ConstantTransform(field, dataType, param1)

  def xml: scala.xml.Node =
    <transform type={ConstantTransform.TypeName}
               field={field}
               dataType={dataType.getTypeName}
               param1={param1.value}/>

  def label: String = "constant:" + dataType.getTypeName

  def description: String = param1.value

  def destination: String = ""

  def schema(in: DataSchema): DataSchema = buildSchema(in)

  def canWorkWith(s: DataSchema): Boolean = true

  def parameters: ParameterSet = param1.extractParameterSet

  // Templates referencing record fields ("${@...}") must be evaluated per record
  def isDynamic: Boolean = param1.value.indexOf ("${@") >= 0

  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer =
    if (isDynamic)
      dynamicTransformer(arm, in, cxt)
    else
      fixedTransformer(arm, in, cxt)

  private class ConstantOp(
    val schema: DataSchema,
    to: String,
    constValue: AnyRef
  ) extends Transformer {

    override def startData(): TransformOut = NothingOut

    def processRecord(dm: DataMap): TransformOut = {
      dm.put (to, constValue)
      DataMapOut (dm)
    }

    override def endData(): TransformOut = NothingOut
  }

  def fixedTransformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = {
    val out = buildSchema(in)
    val p1 = param1.substitute(cxt.getParameters.asScala.lift).trim
    val constValue = try in.parse (dataType, p1) catch {
      case _: Exception =>
        log.warn(s"Can't parse ${param1.value} as ${dataType.getTypeName}")
        null
    }

    new ConstantOp(out, field, constValue)
  }

  private class DynConstantOp(
    env: TransformEnv,
    cxt: PartialFunction[String, String],
    val schema: DataSchema,
    to: String
  ) extends Transformer {

    override def startData(): TransformOut = NothingOut

    def processRecord(dm: DataMap): TransformOut = {
      env.setData (dm)
      val p1 = THelper.substitute(param1, cxt, env)
      val constValue = try schema.parse (dataType, p1) catch {
        case _: Exception =>
          log.warn(s"Can't parse ${param1.value} as ${dataType.getTypeName}")
          null
      }

      dm.put (to, constValue)
      DataMapOut(dm)
    }

    override def endData(): TransformOut = NothingOut
  }

  def dynamicTransformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = {
    val out = buildSchema(in)
    val env = new TransformEnv(out)

    new DynConstantOp(env, cxt, out, field)
  }

  private def buildSchema(in: DataSchema): DataSchema = {
    val sb = new SchemaBuilder(in)
    sb.add(field, dataType, new DataAttributes())
    sb.getSchema
  }
}
