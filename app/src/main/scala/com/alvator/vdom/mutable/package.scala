/*
 * Shorthand builders for mutable VElements of common HTML tags, with optional key and class
 * overloads. There are also helpers that write pixel-valued CSS. Each builder returns a new
 * element, and the type, src and rows builders set that attribute at once.
 */
package com.alvator.vdom

package object mutable {
  import com.alvator.vdom.mutable.VElement
  import com.alvator.vdom.VKey

  def Div(key: String, cls: String): VElement = VElement("div", VKey(key), cls)
  def Div(cls: String): VElement = VElement("div", cls)
  def Div: VElement = VElement("div")

  def Span(key: String, cls: String): VElement = VElement("span", VKey(key), cls)
  def Span(cls: String): VElement = VElement("span", cls)
  def Span: VElement = VElement("span")

  def Image(src: String): VElement = VElement("img").attr("src", src)

  def Label(cls: String): VElement = VElement("label", cls)

  def Input(inputType: String): VElement = VElement("input").attr("type", inputType)

  def TextArea(rows: Int): VElement = VElement("textarea").attr("rows", rows.toString)

  def Table(key: String, cls: String): VElement = VElement("table", VKey(key), cls)
  def Table(cls: String): VElement = VElement("table", cls)

  def TR(key: String, cls: String): VElement = VElement("tr", VKey(key), cls)
  def TR(cls: String): VElement = VElement("tr", cls)
  /**
   * Each item is attached to the new row with appendTo, in argument order.
   */
  def TR(cls: String, items: VElement*): VElement = {
    val tr = TR(cls)
    items.foreach { item => item.appendTo(tr) }
    tr
  }
  def TR(items: VElement*): VElement = {
    val tr = VElement("tr")
    items.foreach { item => item.appendTo(tr) }
    tr
  }
  def TR: VElement = VElement("tr")

  def TH(cls: String): VElement = VElement("th", cls)
  def TH: VElement = VElement("th")
  /**
   * The given item becomes the header cell's child.
   */
  def TH(item: VElement): VElement = VElement("th").append(item)

  def TD(cls: String): VElement = VElement("td", cls)
  def TD: VElement = VElement("td")
  def TD(item: VElement): VElement = VElement("td").append(item)

  /**
   * Formats with two decimals, so 3.5 gives "3.50px".
   */
  def px(d: Double): String = f"$d%.2fpx"

  /**
   * Sets absolute positioning plus left, top, width and height in px on el. The second parameter
   * list lets absolutePosition(x, y, w, h) _ be applied to several elements.
   */
  def absolutePosition(x: Double, y: Double, width: Double, height: Double)(el: VElement): Unit = el.
    css("position", "absolute").
    css("left", px(x)).
    css("top", px(y)).
    css("width", px(width)).
    css("height", px(height))
}
