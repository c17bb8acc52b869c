  package com.alvator.opc.doc

  import scala.xml._

  class TCProperties(tc: BasicTableCell, width: Int, borders: TCBorders = NoBorders) {
    def xml: Elem =
    <w:tcPr xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
    {widthXML(width) :: gridSpanXML ::: vmergeXML ::: bordersXML :: bgXML :: marginsXML :: Nil}
    </w:tcPr>

    def widthXML(width: Int): Elem =
      <w:tcW xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:type="dxa" w:w={width.toString}/>

    def gridSpanXML: List[Elem] =
      if (tc.colSpan != 1) <w:gridSpan xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val={tc.colSpan.toString}/> :: Nil else Nil

    def vmergeXML: List[Elem] =
      if (tc.rowSpan > 1) <w:vMerge xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="restart"/> :: Nil else Nil

    def bordersXML = borders.xml()

    def bgXML =
      <w:shd xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="clear" w:fill={tc.bg.getOrElse("auto")}/>

    def marginsXML =
    <w:tcMar xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:top w:type="dxa" w:w={tc.paddingTop.toString}/>
      <w:left w:type="dxa" w:w={tc.paddingLeft.toString}/>
      <w:bottom w:type="dxa" w:w={tc.paddingBottom.toString}/>
      <w:right w:type="dxa" w:w={tc.paddingRight.toString}/>
    </w:tcMar>
  }
