package com.alvator.odf

case class RowStyle (height: String, optimal: Boolean = false) extends Style {
  def xml (name: String) =
    <style:style style:family="table-row" style:name={name}>
      <style:table-row-properties style:row-height={height} fo:break-before="auto" style:use-optimal-row-height={optimal.toString}/>
    </style:style> ::
    Nil
}
