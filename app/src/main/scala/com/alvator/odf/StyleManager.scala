package com.alvator.odf

import scala.collection.mutable.{HashMap, ListBuffer}
import scala.xml.Node

class StyleManager {
  private val stylesMap = new HashMap[Style, String]
  private val xmlParts = new ListBuffer[scala.xml.Node]

  def getStyleId(style: Style): String = {
    stylesMap.get(style) match {
      case Some(name) => name
      case None =>
        val name = "s" + stylesMap.size
        stylesMap += style -> name
        xmlParts ++= style.xml(name)
        name
    }
  }

  def getStyle(id: String): Option[Style] = {
    stylesMap.find(_._2 == id).map(_._1)
  }

  def xml: Node =
    <office:automatic-styles>
    { xmlParts.toList }
    </office:automatic-styles>
}
