/*
 * Turns a virtual DOM tree into an HTML string by walking it recursively and appending into one
 * shared StringBuilder. Attribute values and text are escaped, and attributes whose names start
 * with "elx-" are left out.
 */
package ambience
package form
package designer

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.{AttrKey, VElement, VNode, VText}

import scala.collection.mutable

object HtmlBuilder2 extends LoggingHelper2 {

  def apply(v: VNode): String = {
    val buffer = new mutable.StringBuilder()
    build(buffer, v)
    buffer.toString()
  }

  protected def build(buffer: mutable.StringBuilder, v: VNode): Unit = {
    val _ = v match {
      case ve : VElement ⇒
        buffer.append("<").append(ve.tag)
        ve.attributes.iterator.filter(notElx).foreach(kv ⇒ buffer.append(" ").append(kv._1.name).append("=\"").append(escape(kv._2)).append("\""))
        // Only i and b, or elements that have children, get an open and close tag pair; any other
        // empty element is written self-closing, so an empty div becomes "<div/>" while an empty i
        // becomes "<i>\n</i>\n".
        if (notSelfClosing(ve.tag) || ve.children.nonEmpty) {
          buffer.append(">\n")
          ve.children.foreach(build(buffer, _))
          buffer.append("</").append(ve.tag).append(">\n")
        }
        else
          buffer.append("/>")
      case vt : VText ⇒
        buffer.append(escape(vt.text))
      // Nodes that are neither elements nor text are logged and add nothing to the output.
      case other ⇒
        log.info(s"Unexpected: $other")
    }
  }

  def notSelfClosing(tag: String): Boolean =
    tag match {
      case "i" ⇒ true
      case "b" ⇒ true
      case _ ⇒ false
    }

  def notElx(kv: (AttrKey, String)): Boolean = !kv._1.name.startsWith("elx-")

  /**
   * Replaces the five characters that are special in markup and quoted attributes, so "a<b"
   * becomes "a&lt;b".
   */
  private def escape(s: String): String = {
    val sb = new mutable.StringBuilder(s.length)
    s.foreach {
      case '&' ⇒ sb.append("&amp;")
      case '<' ⇒ sb.append("&lt;")
      case '>' ⇒ sb.append("&gt;")
      case '"' ⇒ sb.append("&quot;")
      case '\'' ⇒ sb.append("&#39;")
      case c ⇒ sb.append(c)
    }
    sb.toString()
  }
}
