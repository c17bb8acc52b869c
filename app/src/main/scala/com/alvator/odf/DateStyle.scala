package com.alvator.odf

import scala.xml.Node

case class DateStyle (pattern: String) extends AbstractDataStyle {
  def data (name: String): Node =
    <number:date-style style:name={name}>
    { DateTimeUtil.forPattern(pattern) }
    </number:date-style>
}

object DateStyle {
  def fromPattern (pattern: String) = DateStyle(pattern)
}
