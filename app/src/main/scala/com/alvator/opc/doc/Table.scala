package com.alvator.opc.doc

import scala.collection.mutable.ListBuffer

object Table {

  // Running totals of the widths: the end position of each column, counted from start.
  def columnEnds(start:Int,widths:List[Int]) : List[Int] = widths match {
    case Nil => Nil
    case head :: tail => 
       val end = start + head
       end :: columnEnds(end, tail)
  }
}

class Table(val columnWidths:List[Int]) extends XMLHolder {
    require (columnWidths.size > 0)
    val tableProperties = new TableProperties
    val tableGrid = new TableGrid
    val columnEnds = Table.columnEnds(0, columnWidths)
    val width = columnEnds.last
    val rows = new ListBuffer[TableRow]

    def setPageBreakBefore() : Unit = {
        for (row <- rows.headOption;
             cell <- row.cells.headOption) {
            cell.pageBreakBefore = true
        }
    }
    
    def xml() = 
      <w:tbl xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {tableProperties.xml(this)}
      {tableGrid.xml(this)}
      {rows map {_.xml(this)}}
    </w:tbl>

    def width(idx:Int, colSpan:Int) : Int = (idx until idx + colSpan).foldLeft(0){(w,i) => w + columnWidths(i) }
}

class TableProperties {
  def xml(t:Table) = 
    <w:tblPr xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:tblW w:w={t.width.toString} w:type="dxa"/>
      <w:tblBorders />
      <w:tblLayout w:type="fixed" />
    </w:tblPr>
}

class TableGrid {
  def xml(t:Table) = 
    <w:tblGrid xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {t.columnWidths map {end => 
      <w:gridCol w:w={end.toString}/>}}
    </w:tblGrid>
}
