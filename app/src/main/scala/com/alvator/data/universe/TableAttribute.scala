package com.alvator.data.universe

import scala.xml.Elem

/**
 * An attribute of a whole table (security, slowly changing dimension type, change capture...),
 * kept in XML as an <attribute name="id" .../> element.
 */
trait TableAttribute extends Ordered[TableAttribute] {
  def id: String

  def label: String

  def displayValue: String

  def xml: Elem

  def compare(ta: TableAttribute): Int = id.compareTo(ta.id)
}

/**
 * The attributes of a table, by id.
 */
final case class TableAttributes(attributes: Map[String, TableAttribute])
