package com.alvator.data.universe.attrs

import com.alvator.data.universe.TableAttribute
import com.alvator.data.universe.attrs.TableSecurity._

import scala.xml._

class TableSecurity(val principals: String) extends TableAttribute {
  override val id: String = Name

  override val label: String = Name

  override val displayValue: String =
    principals.replace("\n", " ").replace("\t", " ")

  override val xml: Elem = <attribute name={id}>{principals}</attribute>

  val names = displayValue.split(" ").map(_.trim).filter(_.nonEmpty).toSet
}

object TableSecurity {
  val Name = "TableSecurity"

  def apply(n: Node): TableSecurity =
    new TableSecurity(n.text.trim)
}
