package com.alvator.odf

import com.alvator.arch.XMLUtil
import XMLUtil.{Attr, BasicAttr, CompositeAttr, merge}
import com.alvator.odf.PresentationStyle._

import scala.xml.{Attribute, Null}

object PresentationStyle {
  val StyleNS         = Some("style")
  val FONS            = Some("fo")
  
  trait CellStyle

  case class BackgroundColor (rgb: String) extends BasicAttr(FONS, "background-color", rgb) with CellStyle

  // Vertical align
  case class VerticalAlign (pos: String) extends BasicAttr(FONS, "vertical-align", pos) with CellStyle
  val VerticalAlignTop    = VerticalAlign("top")
  val VerticalAlignMiddle = VerticalAlign("middle")
  val VerticalAlignBottom = VerticalAlign("bottom")

  case class BorderTop   (sz: Int, style: String, rgb: String) extends BasicAttr(FONS, "border-top",    sz + "pt " + style + " " + rgb) with CellStyle
  case class BorderLeft  (sz: Int, style: String, rgb: String) extends BasicAttr(FONS, "border-left",   sz + "pt " + style + " " + rgb) with CellStyle
  case class BorderBottom(sz: Int, style: String, rgb: String) extends BasicAttr(FONS, "border-bottom", sz + "pt " + style + " " + rgb) with CellStyle
  case class BorderRight (sz: Int, style: String, rgb: String) extends BasicAttr(FONS, "border-right",  sz + "pt " + style + " " + rgb) with CellStyle

  val TextWrap   = new BasicAttr(FONS, "wrap-option", "wrap")
  val TextNoWrap = new BasicAttr(FONS, "wrap-option", "no-wrap")
  
  trait TextStyle
  val Underline     = new CompositeAttr(List(new BasicAttr(StyleNS, "text-underline-style", "solid"), 
    new BasicAttr(StyleNS, "text-underline-width", "auto"), 
    new BasicAttr(StyleNS, "text-underline-color", "font-color"))) with TextStyle
  val Bold          = new BasicAttr(FONS, "font-weight", "bold") with TextStyle
  val Italic        = new BasicAttr(FONS, "font-style",  "italic") with TextStyle
  val Strikethrough = new BasicAttr(StyleNS, "text-line-through-style", "solid") with TextStyle
  case class FontName   (font: String) extends BasicAttr(StyleNS, "font-name", font) with TextStyle
  case class FontSize   (size: Int)    extends BasicAttr(FONS,    "font-size", size + "pt") with TextStyle
  case class FontColor  (rgb: String)  extends BasicAttr(FONS,    "color",     rgb) with TextStyle

  trait ParagraphStyle
  case class HorizontalAlign (pos: String) extends BasicAttr(FONS, "text-align", pos) with ParagraphStyle
  val HorizontalAlignLeft    = HorizontalAlign("start")
  val HorizontalAlignCenter  = HorizontalAlign("center")
  val HorizontalAlignRight   = HorizontalAlign("end")
  val HorizontalAlignJustify = HorizontalAlign("justify")

}

case class PresentationStyle (optParentStyle: Option[String], optDataStyle: Option[String], attrs: List[Attr]) extends Style {
  def xml (name: String) = {
    val xml =
    <style:style style:family="table-cell" style:name={name}>
      {<style:table-cell-properties/> % merge(attrs.collect{case a: CellStyle => a})}
      {<style:paragraph-properties/> % merge(attrs.collect{case a: ParagraphStyle => a})}
      {<style:text-properties/> % merge(attrs.collect{case a: TextStyle=> a})}
      </style:style>

    val withParent = optParentStyle match {
      case Some(ps) => xml % Attribute("style", "parent-style-name", scala.xml.Text(ps), Null)
      case None => xml
    }
    (optDataStyle match {
       case Some(ds) => withParent % Attribute("style", "data-style-name", scala.xml.Text(ds), Null)
       case None => withParent
     }) :: Nil

  }
}
