package com.alvator.opc.doc
import scala.xml._

case class TCBorder(value: String, size: Int, color: String) {
  // The element is built under a placeholder label and renamed to the requested border side
  def xml(name: String): Elem =
    <w:X xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val={value} w:sz={size.toString} w:space="0" w:color={color}/>.copy(label = name)
}

class TCBorders {
  var top: Option[TCBorder] = None
  var left: Option[TCBorder] = None
  var bottom: Option[TCBorder] = None
  var right: Option[TCBorder] = None

  def xml() = <w:tcBorders xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {top.map(_.xml("top")).toList}
      {left.map(_.xml("left")).toList}
      {bottom.map(_.xml("bottom")).toList}
      {right.map(_.xml("right")).toList}
    </w:tcBorders>
}

object NoBorders extends TCBorders {
  override def xml() = <w:tcBorders xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"/>
}
