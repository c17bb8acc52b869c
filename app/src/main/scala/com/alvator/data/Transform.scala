package com.alvator.data

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.xml._

import com.alvator.arch.{ARM, XMLUtil}
import com.alvator.arch.param.ParameterSet
import com.alvator.data2.{DataSchema, PushContext}

object Transform {
  private val all = new mutable.HashMap[String, TransformBuilder]

  def register(typeName: String, fn: TransformBuilder): Unit =
      all.put(typeName, fn)

  def apply(xml: Node): Transform = {
    val typeName = XMLUtil.textOrFail(xml, "@type")

    all.get(typeName).map((fn) => fn(xml)).getOrElse(
      throw new IllegalArgumentException("Unknown transform type: " + typeName))
  }

  val EmptyIterator: Iterator[DataMap] = Nil.iterator

  register(CompositeTransform.TypeName, CompositeTransform)
  register(EmptyTransform.typeName, EmptyTransform)
  register(RejectAllTransform.typeName, RejectAllTransform)

  // Tries the exact name, then dots replaced by underscores, then any column ending in ".field"
  def getColumnIndex(s: DataSchema, field: String): Int = {
    var idx = s.getColumnIndex(field)
    if (idx >= 0) return idx

    idx = s.getColumnIndex(field.replace(".", "_"))
    if (idx >= 0) return idx

    val dotField = "." + field
    return s.getColumns.asScala.map(_.name).indexWhere(_.endsWith(dotField))
  }
}

sealed trait TransformOut {
  def iterator: Iterator[DataMap]
  def + (to: TransformOut): TransformOut
}

object NothingOut extends TransformOut {
  def iterator = Transform.EmptyIterator
  def + (to: TransformOut): TransformOut = to
}

case class DataMapOut(dm: DataMap) extends TransformOut {
  def iterator = List(dm).iterator

  def + (to: TransformOut): TransformOut = {
    to match {
      case NothingOut => this

      case DataMapOut(dm2) => ListOut(List[DataMap](dm, dm2))

      case ListOut(list) => ListOut(dm :: list)

      case IteratorOut(it) => IteratorOut(List(dm).iterator ++ it)
    }
  }
}

case class ListOut(list: List[DataMap]) extends TransformOut {
  def iterator = list.iterator

  def + (to: TransformOut): TransformOut = {
    to match {
      case NothingOut => this

      case DataMapOut(dm) => ListOut(list ::: List(dm))

      case ListOut(list2) => ListOut(list ::: list2)

      case IteratorOut(it) => IteratorOut(list.iterator ++ it)
    }
  }
}

case class IteratorOut(iterator: Iterator[DataMap]) extends TransformOut {
  def + (to: TransformOut): TransformOut = {
    to match {
      case NothingOut => this
      case _ => IteratorOut(iterator ++ to.iterator)
    }
  }
}

trait Transformer {
  def schema: DataSchema

  def startData(): TransformOut

  def processRecord(dm: DataMap): TransformOut

  def endData(): TransformOut
}

trait TransformBuilder extends Function1[Node, Transform]

trait Transform {
  def copy(): Transform

  def field: String

  def typeName: String

  def label: String

  def description: String

  def destination: String

  def xml: Node

  def schema(in: DataSchema): DataSchema

  def canWorkWith(s: DataSchema): Boolean

  def parameters: ParameterSet

  def transformer(arm: ARM, schema: DataSchema, cxt: PushContext): Transformer

  def getColumnIndex(s: DataSchema, field: String): Int =
      Transform.getColumnIndex(s, field)
}

object EmptyTransform extends Transform with TransformBuilder {
  def copy(): Transform = this

  def apply(xml: Node): Transform = this

  val field = ""

  val typeName = "empty"

  val label = "empty"

  val description = ""

  val destination = ""

  def xml: Node = <transform type="empty" />

  def schema(in: DataSchema): DataSchema = in

  def canWorkWith(s: DataSchema): Boolean = true

  def parameters: ParameterSet = ParameterSet.Empty

  def transformer(arm: ARM, s: DataSchema, cxt: PushContext): Transformer = {
    new Transformer {
      def schema: DataSchema = s

      def startData(): TransformOut = NothingOut

      def processRecord(dm: DataMap): TransformOut = DataMapOut(dm)

      def endData(): TransformOut = NothingOut
    }
  }
}

object RejectAllTransform extends Transform with TransformBuilder {
  def copy(): Transform = this

  def apply(xml: Node): Transform = this

  val field = ""

  val typeName = "reject-all"

  val label = "reject-all"

  val description = ""

  val destination = ""

  def xml: Node = <transform type="reject-all" />

  def schema(in: DataSchema): DataSchema = in

  def canWorkWith(s: DataSchema): Boolean = true

  def parameters: ParameterSet = ParameterSet.Empty

  def transformer(arm: ARM, s: DataSchema, cxt: PushContext): Transformer = {
    new Transformer {
      def schema: DataSchema = s

      def startData(): TransformOut = NothingOut

      def processRecord(dm: DataMap): TransformOut = NothingOut

      def endData(): TransformOut = NothingOut
    }
  }
}
