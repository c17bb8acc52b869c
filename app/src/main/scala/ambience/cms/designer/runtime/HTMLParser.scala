/*
 * Converts HTML text into a mutable VNode tree: the two apply overloads parse a whole document or
 * a body fragment with jsoup and convert only the body element, and the toVNode overloads copy it
 * recursively. Parse failures are logged and give an empty list.
 */
package ambience.cms.designer.runtime

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable._
import org.jsoup.Jsoup
import org.jsoup.nodes.{DataNode, Element, TextNode}

import scala.util.{Failure, Success, Try}
import scala.jdk.CollectionConverters._

object HTMLParser extends LoggingHelper2 {

  final case class HTML(value: String)
  final case class HTMLFragment(value: String)

  /**
   * The head element is not converted; the one-item list holds the body.
   */
  def apply(html: HTML): List[VNode] = Try(Jsoup.parse(html.value)) match {
    case Success(doc) =>
      List(toVNode(doc.body()))
    case Failure(ex) =>
      log.warn(s"Can't parse HTML: $ex")
      Nil
  }

  def apply(html: HTMLFragment): List[VNode] = Try(Jsoup.parseBodyFragment(html.value)) match {
    case Success(doc) =>
      List(toVNode(doc.body()))
    case Failure(ex) =>
      log.warn(s"Can't parse HTMLFragment: $ex")
      Nil
  }

  def toVNode(element: Element): VNode = {
    val v = VElement(element.tagName)
    val attrs = element.attributes
    attrs.iterator.asScala foreach { attr =>
      v.attr(attr.getKey, attr.getValue)
    }
    val count = element.childNodeSize
    for (idx <- 0 until count) {
      // Only element, text and data (script or style content) children are kept; other node kinds
      // such as comments are dropped.
      element.childNode(idx) match {
        case el: Element =>
          v append toVNode (el)
        case el: TextNode =>
          v append toVNode (el)
        case el: DataNode =>
          v append toVNode (el)
        case _ =>
        // nothing to do
      }
    }
    v
  }

  def toVNode(text: TextNode): VNode = VText(text.text)

  def toVNode(data: DataNode): VNode = VText(data.getWholeData)

}
