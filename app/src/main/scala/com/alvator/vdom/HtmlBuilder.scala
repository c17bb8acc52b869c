package com.alvator.vdom

/**
 * Writes a vdom tree as HTML. Private elx- attributes are left out, the css map becomes the style
 * attribute, and script/style text is written as it is. With pretty, each element starts on its
 * own line, indented two spaces per level.
 */
object HtmlBuilder {

  private val VoidElements =
    Set("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr")

  private val RawTextElements = Set("script", "style")

  def apply(v: VNode, pretty: Boolean = false): String = {
    val sb = new StringBuilder
    build(sb, v, pretty, 0, raw = false)
    if (pretty && sb.nonEmpty && sb.head == '\n') sb.deleteCharAt(0)
    sb.toString
  }

  private def build(sb: StringBuilder, v: VNode, pretty: Boolean, depth: Int, raw: Boolean): Unit = v match {
    case e: VElement =>
      if (pretty) sb.append('\n').append("  " * depth)
      sb.append('<').append(e.tag)
      e.attributes.iterator.filterNot(_._1.name.startsWith("elx-")).filterNot(_._1.name == "style" && e.css.nonEmpty).foreach {
        case (k, value) => sb.append(' ').append(k.name).append("=\"").append(escapeAttribute(value)).append('"')
      }
      if (e.css.nonEmpty) {
        val inlineStyle = e.attributes.get(AttrKey("style")).map(_.trim).filter(_.nonEmpty).map(s => if (s.endsWith(";")) s + " " else s + "; ").getOrElse("")
        val style  = inlineStyle + e.css.map { case (k, value) => s"$k: $value" }.mkString("; ")
        sb.append(" style=\"").append(escapeAttribute(style)).append('"')
      }
      sb.append('>')
      if (!(VoidElements.contains(e.tag) && e.children.isEmpty)) {
        val rawChildren = RawTextElements.contains(e.tag.toLowerCase)
        e.children.foreach(build(sb, _, pretty, depth + 1, rawChildren))
        if (pretty && e.children.exists(_.isInstanceOf[VElement])) sb.append('\n').append("  " * depth)
        sb.append("</").append(e.tag).append('>')
      }
    case VText(text) =>
      sb.append(if (raw) text else escapeText(text))
    case _ =>
  }

  // Entities such as &nbsp; in text are kept as written
  private def escapeText(s: String): String =
    s.replace("<", "&lt;").replace(">", "&gt;")

  private def escapeAttribute(s: String): String =
    s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
