package com.alvator.opc.doc
import scala.xml._

class RowMergeTableCell extends TableCell with Borders {

  var bg: Option[String] = None
  var colSpan = 1

  def xml(t: Table, idx: Int) =
    <w:tc xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:tcPr>
        <w:tcW w:type="dxa" w:w={t.width(idx, colSpan).toString}/>
        {gridSpanXML()}
        <w:vMerge w:val="continue"/>
        {buildBorders().xml()}
        {bgXML()}
        <w:tcMar>
          <w:top w:type="dxa" w:w="0"/>
          <w:left w:type="dxa" w:w="40"/>
          <w:bottom w:type="dxa" w:w="0"/>
          <w:right w:type="dxa" w:w="40"/>
        </w:tcMar>
      </w:tcPr>
      <w:p>
        <w:pPr>
          <w:pStyle w:val="style20"/>
        </w:pPr>
        <w:r>
          <w:rPr></w:rPr>
        </w:r>
      </w:p>
    </w:tc>

  protected def gridSpanXML(): List[Elem] =
    if (colSpan != 1) {
      List(<w:gridSpan xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val={colSpan.toString}/>)
    } else {
      Nil
    }

  protected def bgXML(): Elem = <w:shd xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="clear" w:fill={bg.getOrElse("auto")}/>
}
