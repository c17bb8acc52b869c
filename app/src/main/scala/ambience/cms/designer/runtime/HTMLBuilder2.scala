/*
 * Serialises a VNode tree to an HTML string headed by a doctype, with apply filling one
 * StringBuilder through recursive build calls. Element tags, escaped attributes (except "elx-"
 * ones) and children are written depth-first; text is escaped, except inside script and style, and
 * re-lined by padNewlineStartingWithDollar.
 */
package ambience.cms.designer.runtime

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.{AttrKey, VElement, VNode, VText}

import scala.collection.mutable
import scala.jdk.StreamConverters._

object HTMLBuilder2 extends LoggingHelper2 {
  def apply(v: VNode): String = {
    val buffer = new mutable.StringBuilder
    build(buffer, v)
    "<!DOCTYPE html>\n" + buffer.toString
  }

  protected def build(buffer: mutable.StringBuilder, v: VNode): Unit = v match {
    case e: VElement =>
      buffer ++= s"<${e.tag}"
      e.attributes.iterator.filter(notElx).foreach {
        case (attrKey, value) =>
          buffer ++= s" ${attrKey.name}=\"${escapeAttribute(value)}\""
      }
      // br gets only ">\n", so its children and closing tag are never written.
      if (noClosingSlash(e.tag)) {
        buffer ++= ">\n"
      } else {
        // A void tag with children still gets a full open and close pair; only a childless void
        // tag becomes "/>", with no trailing newline.
        if ((notSelfClosing(e.tag) || e.children.nonEmpty)) {
          buffer ++= ">\n"
          e.children.foreach {
            case t: VText if rawTextElements.contains(e.tag) =>
              buffer ++= padNewlineStartingWithDollar(t.text)
            case c =>
              build(buffer, c)
          }
          buffer ++= s"</${e.tag}>\n"
        } else {
          buffer ++= "/>"
        }
      }
    case t: VText =>
      buffer ++= padNewlineStartingWithDollar(escapeText(t.text))
    case x =>
      log.info(s"Unexpected: $x")
  }

  /**
   * Trims, then puts each line on its own new line; lines starting with "$" also get one leading
   * space, e.g. "a\n$b" becomes "\na\n $b".
   */
  def padNewlineStartingWithDollar(s: String): String =
    s.trim.lines.toScala(List).map{ l =>
      if (l startsWith "$")
        "\n "+l
      else
        "\n"+l
    }.mkString

  /**
   * Void elements, written as "/>" when they have no children.
   */
  private val selfClosing = List(
    "area",
    "base",
    "col",
    "embed",
    "hr",
    "img",
    "input",
    "link",
    "meta",
    "param",
    "source",
    "track",
  )

  def notSelfClosing(tag: String): Boolean = !selfClosing.contains(tag)

  /**
   * Elements whose text content is written as-is.
   */
  private val rawTextElements = Set("script", "style")

  /**
   * & is replaced first so the & of entities added by the later replacements is not escaped again.
   */
  private def escapeText(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  private def escapeAttribute(s: String): String =
    s.replace("&", "&amp;").replace("\"", "&quot;")

  def noClosingSlash(tag: String) = tag match {
    case "br" =>
      true
    case _ =>
      false
  }

  def notElx(kv: (AttrKey, String)): Boolean = !kv._1.name.startsWith("elx-")
}
