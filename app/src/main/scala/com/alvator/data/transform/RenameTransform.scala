package com.alvator.data.transform

import java.util.regex.Pattern

import scala.jdk.CollectionConverters._
import scala.xml.Node

import com.alvator.arch.{ARM, LoggingHelper, XMLUtil}
import com.alvator.arch.param.ParameterSet
import com.alvator.data.{DataMap, DataMapOut, HashDataMap, NothingOut, Transform, TransformBuilder, TransformOut, Transformer}
import com.alvator.data2.{DataSchema, PushContext, SchemaBuilder}

import RenameTransform._

/*
  Renames columns whose names match a pattern
 */
class RenameTransform(val find: String, val replace: String)
  extends Transform with LoggingHelper {

  val typeName = TypeName
  val field = ""
  val optMatcher = try {
    Some(Pattern.compile(find))
  }
  catch {
    case ex: Exception =>
      log.warn(s"""Invalid pattern "$find": $ex""")
      None
  }

  def copy() = new RenameTransform(find, replace)

  def xml: Node =
    <transform type={TypeName} find={find} replace={replace}/>

  def label = "rename"
  def description = find
  def destination = replace

  def schema(in: DataSchema) = buildSchema(in)

  def canWorkWith(s: DataSchema) = true

  def parameters = ParameterSet.Empty

  def isDynamic = false

  def transformer(arm: ARM, in: DataSchema, cxt: PushContext): Transformer = {
    val out = buildSchema(in)
    new Renamer(in, out)
  }

  private def buildSchema(in: DataSchema): DataSchema = {
    optMatcher match {
      case Some(m) =>
        val sb = new SchemaBuilder(true)
        in.getColumns.asScala.foreach { si =>
          try {
            val newName = m.matcher(si.name).replaceAll(replace)
            sb.add(newName, si.`type`, si.attrs)
          }
          catch {
            case ex: Exception =>
              log.error(s"Matching error: $ex")
              sb.add(si)
          }
        }
        sb.getSchema
      case None =>
        in
    }
  }

  private class Renamer(val in: DataSchema, out: DataSchema)
    extends Transformer {

    val schema = out
    val count = schema.getColumnCount()

    override def startData(): TransformOut = NothingOut

    def processRecord(dm: DataMap): TransformOut = {
      val outDM = new HashDataMap()
      for (idx <- 0 until count) {
        val value = dm.get(in.getColumnName(idx))
        outDM.put(out.getColumnName(idx), value)
      }
      DataMapOut(outDM)
    }

    override def endData(): TransformOut = NothingOut
  }

}

object RenameTransform extends TransformBuilder {
  val TypeName = "rename"

  def apply(xml: Node) = {
    val find = XMLUtil.textOrFail(xml, "@find")
    val replace = XMLUtil.textOrFail(xml, "@replace")
    new RenameTransform(find, replace)
  }
}
