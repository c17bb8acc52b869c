package com.alvator.data.universe.attrs

import com.alvator.arch.XMLUtil
import com.alvator.data.universe.TableAttribute
import com.alvator.data.universe.attrs.StaticCache.Name

import scala.xml._

class StaticCache extends TableAttribute {
  override def id: String = Name

  override def label: String = Name

  override def displayValue: String = ""

  override def xml: Elem = <attribute name={id} />
}

object StaticCache {
  val Name = "StaticCache"

  def apply(n: Node): StaticCache = {
    require(n.label == "attribute")
    require(XMLUtil.textOrFail(n, "@name") == Name)
    new StaticCache
  }
}
