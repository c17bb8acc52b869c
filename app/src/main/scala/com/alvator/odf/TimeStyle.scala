package com.alvator.odf

import scala.xml.Node

case class TimeStyle (pattern: String) extends AbstractDataStyle {
  def data (name: String): Node =
    <number:time-style style:name={name}>
    { DateTimeUtil.forPattern(pattern) }
    </number:time-style>
}

object TimeStyle {
  def fromPattern (pattern: String) = TimeStyle(pattern)
}
