/*
 * Parses an HTML string with Jsoup and recursively copies its body into a virtual DOM tree,
 * turning elements with their attributes into VElement and text or data nodes into VText.
 */
package ambience
package form

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.{VElement, VNode, VText}
import org.jsoup.Jsoup
import org.jsoup.nodes.{DataNode, Element, TextNode}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object HTMLParser extends LoggingHelper2:

  def apply(html: String): List[VNode] =
    Try(Jsoup.parse(html)) match
      case Success(doc) =>
        // Only the body is converted, so head content is dropped and a successful parse yields
        // exactly one node.
        toVNode(doc.body()) :: Nil

      // A parse failure is logged and yields an empty list rather than throwing.
      case Failure(ex) =>
        log.warn(s"Can't parse HTML: $ex")
        Nil

  def toVNode(element: Element): VNode =
    val v = VElement(element.tagName())
    element.attributes.iterator.asScala.foreach(attr => v.attr(attr.getKey, attr.getValue))
    for idx <- 0 until element.childNodeSize do
      element.childNode(idx) match
      case e: Element  => v.append(toVNode(e))
      case t: TextNode => v.append(toVNode(t))
      case d: DataNode => v.append(toVNode(d))
      case _           => // Other node types are skipped.
    v

  def toVNode(text: TextNode): VNode = VText(text.text)

  /**
   * Script and style contents arrive as data nodes, and their raw data is kept as text.
   */
  def toVNode(data: DataNode): VNode = VText(data.getWholeData)
