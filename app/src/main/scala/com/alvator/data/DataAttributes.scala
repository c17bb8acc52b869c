package com.alvator.data

import scala.xml.Elem

import scala.jdk.CollectionConverters._

import com.alvator.arch
import com.alvator.data2
import com.alvator.jdom.Namespace

object DataAttributes {

  import arch.xml.XMLContent
  import data2.attributes.PrimaryKey

  /**
   * Construct a DataAttributes from the given `xml`, taking the name from its
   * `name` attribute and the attributes from its `attribute` children.
   *
   * @param xml the xml that defines this [[DataAttributes]]
   *
   * @return    a [[DataAttributes]] as described by `xml`
   */
  def apply(xml: Elem): DataAttributes = {
    val name = arch.XMLUtil.textOrFail(xml, "@name")
    val jdom = XMLContent(xml).jdom
    val ns = Option(jdom.getNamespace).getOrElse(Namespace.NO_NAMESPACE)
    val attrs = jdom.getChildren("attribute", ns).asScala.map(e => data2.DataAttribute.newDataAttribute(e.asInstanceOf[com.alvator.jdom.Element]))
    new DataAttributes(name, Map.empty[String, data2.DataAttribute] ++ attrs.map(a => a.getName -> a))
  }

  def apply(name: String, d2: data2.DataAttributes): DataAttributes = new DataAttributes(
    name,
    Map.empty[String, data2.DataAttribute] ++ d2.getAttributes.asScala.map(a => a.getName -> a)
  )

  /** Attributes holding only a primary key. */
  def pkAttrs(): data2.DataAttributes =
    (new DataAttributes("pk") + new PrimaryKey()).toData2()

  def emptyAttrs(): data2.DataAttributes = new data2.DataAttributes
}

/**
 * Represents a named set of attributes that can be used to group and control the handling
 * of sets of data. Adding or removing an attribute returns a new instance.
 *
 * @param name  the name of the set of attributes. This is normally the data type.
 * @param attrs the attributes, keyed by their names.
 */
class DataAttributes(val name: String,
                               val attrs: Map[String, data2.DataAttribute] = Map.empty[String, data2.DataAttribute]) {

  def +(attr: data2.DataAttribute): DataAttributes = new DataAttributes(name, attrs + (attr.getName -> attr))

  def -(attr: data2.DataAttribute): DataAttributes = new DataAttributes(name, attrs - attr.getName)

  def xml(): Elem = <attributes name={name}>
                      {for (a <- attrs.values) yield arch.xml.XMLContent(a.getElement).xml}
                    </attributes>

  def toData2(): data2.DataAttributes = {
    val ret = new data2.DataAttributes
    this.attrs.values.foreach(attr => ret.addAttribute(attr))
    ret
  }
}
