package com.alvator.opc.doc

import scala.xml.Elem

/** A span represents one or more format choice */
abstract class Span {

  /**
   * @param rp   passed in run properties
   * @return     the Elem for this span
   */
  def xml(rp : RunProperties) : List[Elem]
}

/**
 * A run of text
 * @param txt   the text to be displayed
 */
case class Run(txt : String) extends Span {
  def xml(rp : RunProperties): List[Elem] = {
      if (txt.length == 0)
        List(
          <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
        {rp.xml}
        <w:t xml:space="preserve"> </w:t>
      </w:r>)
      else
        List(
      <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
        {rp.xml}
        <w:t xml:space="preserve">{txt}</w:t>
      </w:r>
        )
  }
}

object Tab extends Span {
  def xml(rp: RunProperties) = {
    List(
      <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
        {rp.xml}
           <w:tab/>
         </w:r>
    )
  }
}

/**
  * A display field
  *
  * @param ftype the field display string
  * @param dummy initial display string
  */
case class Field(ftype : String, dummy : String) extends Span {
  /**
   *
   * @param rp   defined run properties
   * @return     the Elem for this field
   */
  def xml(rp: RunProperties): List[Elem] = {
    List(
      fldChar(fct = "begin", optRp = Some(rp))
      ,
      <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      <w:instrText>{ftype}</w:instrText></w:r>
      ,
      fldChar(fct = "separate")
      ,
      <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:t>{dummy}</w:t></w:r>
      ,
      fldChar(fct = "end")
    )
  }

  /** A run holding a field character of the given type, with optional run properties */
  def fldChar(fct : String, optRp : Option[RunProperties] = None) : Elem = {
      <w:r xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main">
      {optRp.map { rp => rp.xml }.toList}
      <w:fldChar w:fldCharType={fct}/>
    </w:r>
  }
}

object Field {
  val Page = Field("PAGE", "1")
  val PageCount = Field("NUMPAGES", "1")
  val Date1 = Field("DATE \\@ \"yyyy-MM-dd\"", "")
  val Date2 = Field("DATE \\@ \"dd/MM/yyyy\"", "")
  val Date3 = Field("DATE \\@ \"MMM dd yyyy\"", "")
  val Time1 = Field("TIME \\@ \"hh:mm:ss am/pm\"", "")
  val Time2 = Field("TIME \\@ \"HH:mm:ss\"", "")
  val Time3 = Field("TIME \\@ \"hh:mm am/pm\"", "")
  val Time4 = Field("TIME \\@ \"HH:mm\"", "")
}

/** Something that spans can be added to */
trait SpanHolder {
  def add(s: Span): Unit
}
