package com.alvator.data.universe.attrs

import com.alvator.arch.XMLUtil
import com.alvator.data.universe.TableAttribute
import com.alvator.data.universe.attrs.CDCTimestamp._

import scala.xml._

class CDCTimestamp(
                    val insertField: Option[String],
                    val updateField: Option[String],
                    val deleteField: Option[String]) extends TableAttribute {
  override def id: String = Name

  override def label: String = Name

  override def displayValue: String =
    s"${insertField.getOrElse("")},${updateField.getOrElse("")},${deleteField.getOrElse("")}"

  override def xml: Elem =
    <attribute name={id} insert={insertField.map(Text(_))} update={updateField.map(Text(_))} delete={deleteField.map(Text(_))} />
}

object CDCTimestamp {
  val Name = "CDCTimestamp"

  def apply(n: Node): CDCTimestamp = {
    require(n.label == "attribute")
    require(XMLUtil.textOrFail(n, "@name") == Name)
    val insert = XMLUtil.text(n, "@insert")
    val update = XMLUtil.text(n, "@update")
    val delete = XMLUtil.text(n, "@delete")
    new CDCTimestamp(insert, update, delete)
  }
}
