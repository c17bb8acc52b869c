package com.alvator.odf

case class ColumnStyle (width: String) extends Style {
  def xml (name: String) =
    <style:style style:family="table-column" style:name={name}>
      <style:table-column-properties style:column-width={width} fo:break-before="auto"/>
    </style:style> ::
    Nil
}
