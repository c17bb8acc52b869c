package com.alvator.data.universe.attrs

import com.alvator.arch.XMLUtil.Implicits._
import com.alvator.data.universe.TableAttribute
import com.alvator.data.universe.attrs.ConnectionCategory._

import scala.xml._

case class ConnectionCategory(category: Int) extends TableAttribute {

  override val id: String = Name

  override val label: String = Name

  override def displayValue: String = String.valueOf(category)

  override def xml: Elem = <attribute name={id} category={String.valueOf(category)}/>

  override def compare(ta: TableAttribute): Int = {
    (id + displayValue).compareTo(ta.id + ta.displayValue)
  }
}

object ConnectionCategory {
  val Name = "ConnectionCategory"

  def apply(n: Node): ConnectionCategory = {
    ConnectionCategory((n ^? "@category").map(_.toInt).getOrElse(0))
  }
}
