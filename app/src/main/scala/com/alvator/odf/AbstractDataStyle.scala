package com.alvator.odf

import scala.xml.{Elem, Node}

abstract class AbstractDataStyle extends Style {
  def xml (name: String) = data(AbstractDataStyle.getDataStyleId(name)) :: link(name) :: Nil

  def data (name: String): Node

  def link (name: String): Elem =
    <style:style style:data-style-name={AbstractDataStyle.getDataStyleId(name)} style:family="table-cell" style:name={name}/>
}

object AbstractDataStyle {
  def getDataStyleId (name: String) = "n" + name
  def undoDataStyleId (name: String) = {
    require(name startsWith "n")
    name.substring(1)
  }
}
