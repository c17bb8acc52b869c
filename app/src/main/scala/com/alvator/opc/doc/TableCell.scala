package com.alvator.opc.doc

import scala.xml.Elem

abstract class TableCell {

   /** Should we add a page break before the cell contents.
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var pageBreakBefore  = false 

   /** Builds the cell XML-DSL.
    *
    *  @return the XML-DSL version of the cell.
    */
   def xml (t : Table, idx : Int) : Elem
}

/** Represents the border state of a cell within a table element.
 */
trait Borders {
   /** The style of the border.
    *  <p>
    *  Defaults to <tt>"none"</tt>.
    */
   var borderStyle = "none"

   /** Should we have a border at the top of the cell. 
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var borderTop   = false 

   /** Should we have a border at the left of the cell. 
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var borderLeft  = false 

   /** Should we have a border at the bottom of the cell. 
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var borderBottom= false 

   /** Should we have a border at the right of the cell. 
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var borderRight = false 

   /** The border size if populated; ignored if there are no borders.
    *  <p>
    *  Defaults to 0
    */
   var borderSize = 0 

   /** The border color to be used.
    *  <p>
    *  Defaults to <tt>"000000"</tt>
    */
   var borderColor= "000000" 

   /** Builds the TCBorders XML-DSL to wrap this cells borders 
    *  if it has any.
    *
    *  @return the XML-DSL element or Empty
    */
   def buildBorders() : TCBorders = {
      if (!hasBorder)
         NoBorders
      else {
         val ret = new TCBorders()

         if (borderTop)
            ret.top = Some(TCBorder(borderStyle, borderSize, borderColor))
         if (borderLeft)
            ret.left = Some(TCBorder(borderStyle, borderSize, borderColor))
         if (borderBottom)
            ret.bottom = Some(TCBorder(borderStyle, borderSize, borderColor))
         if (borderRight)
            ret.right = Some(TCBorder(borderStyle, borderSize, borderColor))

         ret
      }
   }

   /** Returns <tt>true</tt> if this cell has any borders <tt>false</tt> otherwise.
    *
    *  @return <tt>true</tt> if we have a border
    */
   protected def hasBorder = 
      borderStyle != "none" && (borderTop || borderLeft || borderRight || borderBottom)
}

/** A basic implementation of a [TableCell].
 *
 *  @param ccs the list of [CellContent] instances for this cell, in this implementation
 *             there will be one paragraph element for each cell content.
 */
class BasicTableCell (val ccs : List[CellContent]) extends TableCell with Borders {
   /** Helper constructor that takes a single element.
    *
    *  @param cc a single cell content
    */
   def this (cc : CellContent) = this(List(cc))

   /** The name of a font to be used.
    *  <p>
    *  Defaults to <tt>"Times New Roman"</tt>
    */
   var fontName = "Times New Roman"

   /** The size of the font to be used.
    *  <p>
    *  Defaults to <tt>24</tt>
    */
   var fontSize = 24

   /** The alignment of the cell's contents.
    *  <p>
    *  Defaults to <tt>"left"</tt> and should be one of
    *  <tt>"left"</tt>,<tt>"center"</tt>,<tt>"right"</tt> or <tt>"both"</tt>
    */
   var align    = "left"
    
   /** Should we bold the font.
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var bold     = false

   /** Should we italicise the font.
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var italic   = false

   /** Should we underline the font.
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var underline= false

   /** Should we strike through the font.
    *  <p>
    *  Defaults to <tt>false</tt>
    */
   var strikethrough = false

   /** The optional foreground color.
    *  <p>
    *  Defaults to <tt>None</tt>
    */
   var fg       : Option[String] = None

   /** The optional background color.
    *  <p>
    *  Defaults to <tt>None</tt>
    */
   var bg       : Option[String] = None

   /** The number of columns this cell should span.
    *  <p>
    *  Defaults to <tt>1</tt>
    */
   var colSpan  = 1

   /** The number of rows this cell should span.
    *  <p>
    *  Defaults to <tt>1</tt>
    */
   var rowSpan  = 1

   /** The amount of padding to be added to the left of the cell.
    *  <p>
    *  Defaults to <tt>40</tt>
    */
   var paddingLeft = 40

   /** The amount of padding to be added to the top of the cell.
    *  <p>
    *  Defaults to <tt>0</tt>
    */
   var paddingTop = 0

   /** The amount of padding to be added to the right of the cell.
    *  <p>
    *  Defaults to <tt>40</tt>
    */
   var paddingRight = 40

   /** The amount of padding to be added to the bottom of the cell.
    *  <p>
    *  Defaults to <tt>0</tt>
    */
   var paddingBottom = 0

   /** Builds the <tt>w:tc</tt> element with one paragraph per cell content. */
   override def xml (t : Table, idx : Int) =
    <w:tc xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {new TCProperties(this,t.width(idx,colSpan),buildBorders()).xml}
      { for ((cc,i) <- ccs.zipWithIndex) yield buildPara(t,cc,i) }
    </w:tc>

   /** Builds the <tt>w:p</tt> element for a single cell content. */
   def buildPara (t : Table, cc : CellContent, idx : Int) = 
    <w:p xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:pPr>
        <w:pStyle w:val="style20"/>
        {pageBreak(idx)}
        <w:spacing w:line="240" w:lineRule="auto"/>
        {alignXML}
      </w:pPr>
      {run(t,cc)}
    </w:p>

   /** Hook to create the <tt>w:run</tt> element.
    *
    *  @param t the parent table
    *  @param cc the content of the run
    *  @return the <tt>w:run</tt> element
    */
   protected def run (t : Table, cc : CellContent) : List[Elem] =
      cc.xml(t,new BasicRunProperties(this,cc))

   protected def pageBreak (idx : Int) : List[Elem] = {
      if (pageBreakBefore && idx == 0)
         <w:pageBreakBefore xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"/> :: Nil
      else
         Nil
   }

   /** Left alignment is the default and needs no <tt>w:jc</tt> element. */
   protected def alignXML = align match {
      case "center" => <w:jc xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="center"/> :: Nil
      case "both"   => <w:jc xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="both"/> :: Nil
      case "right"  => <w:jc xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main" w:val="right"/> :: Nil
      case _ => Nil
   }
}
