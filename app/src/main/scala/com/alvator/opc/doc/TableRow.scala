package com.alvator.opc.doc

import scala.collection.mutable.ListBuffer

class TableRow {
    val cells = new ListBuffer[TableCell]
    var height : Option[Int] = None
    var hRule = "exact"

    def xml(t:Table) = height match {
        case Some(h) => <w:tr xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
          <w:trPr>
            <w:trHeight w:val={h.toString} w:hRule={hRule}/>
          </w:trPr>
          {
            cells.zipWithIndex map {
              case p => p match {
                case (c:TableCell,idx:Int) => c.xml(t, idx) 
              }
            }
          }
        </w:tr>
        case None => <w:tr xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
          <w:trPr/>
          {
            cells.zipWithIndex map {
              case p => p match {
                case (c:TableCell,idx:Int) => c.xml(t, idx) 
              }
            }
          }
        </w:tr>
    }

}
