/*
 * Serializes a VNode tree into an HTML string by walking it depth-first into one shared
 * StringBuilder. Elements emit their tag and escaped attributes, minus any whose name starts with
 * elx-, then either their children and a closing tag or a self-closing slash. Text nodes are
 * escaped, except that text directly inside script or style is copied raw. Nodes of any other kind
 * are only logged and produce no output.
 */
package ambience.adhocreport.report.render.html

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.{AttrKey, VElement, VNode, VText}

object HtmlBuilder2 extends LoggingHelper2 {

  def apply(v: VNode): String =
    val buffer = new StringBuilder
    build(buffer, v)
    buffer.toString()

  protected def build(buffer: StringBuilder, v: VNode): Unit =
    v match
      case v: VElement =>
        buffer.append("<").append(v.tag)
        // Filter out private (elx-) attributes
        v.attributes.iterator.filter(notElx).foreach { (attrKey, value) =>
          buffer.append(" ").append(attrKey.name).append("=\"").append(escapeAttribute(value)).append("\"")
        }
        // Only script, b and i, matched case-sensitively, keep an explicit closing tag when empty;
        // any other childless element ends in the short form, for example <td/>.
        if notSelfClosing(v.tag) || v.children.nonEmpty then
          buffer.append(">\n")
          // Only direct VText children skip escaping here; nested elements still recurse through
          // build and get the normal treatment.
          if isRawTextElement(v.tag) then
            v.children.foreach {
              case t: VText => buffer.append(t.text)
              case c => build(buffer, c)
            }
          else v.children.foreach(build(buffer, _))
          buffer.append("</").append(v.tag).append(">\n")
        else buffer.append("/>")

      case v: VText =>
        buffer.append(escapeText(v.text))

      case v =>
        log.info("Unexpected: " + v)

  def notSelfClosing(tag: String): Boolean =
    tag match
      case "script" | "b" | "i" => true
      case _ => false

  def notElx(kv: (AttrKey, String)): Boolean =
    !kv._1.name.startsWith("elx-")

  private def isRawTextElement(tag: String): Boolean =
    tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("style")

  private def escapeAttribute(s: String): String =
    val sb = new StringBuilder(s.length)
    s.foreach {
      case '&' => sb.append("&amp;")
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '"' => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c => sb.append(c)
    }
    sb.toString()

  // Entities such as &nbsp; in text nodes are kept as written
  private def escapeText(s: String): String =
    val sb = new StringBuilder(s.length)
    s.foreach {
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case c => sb.append(c)
    }
    sb.toString()
}
