/*
 * Fills translated text into an HTML fragment. Jsoup parses the fragment, each body element with
 * class elx-cms-i18n is updated from the lookup map by its id, and the serialized document is
 * returned. A parse failure becomes a Left message.
 */
package ambience.cms.management

import ambience.cms.designer.runtime.HTMLParser.HTMLFragment
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import scala.jdk.CollectionConverters._
import scala.util._

object I18NHelper {
  final case class Result(value: String)

  def apply(html: HTMLFragment, lookup: Map[String, String]): Either[String, Result] = {
    val elFn: Element => Unit = handleElement(lookup)
    Try(Jsoup.parse(html.value)) match {
      case Success(doc) =>
        // Jsoup wraps fragments in html, head and body, so doc.toString returns the whole wrapped
        // document.
        val elements = doc.body().select(".elx-cms-i18n").listIterator().asScala.toList
        elements.foreach(elFn)
        Right(Result(doc.toString))
      case Failure(ex) =>
        Left("Can't parse HTMLFragment: " + ex)
    }
  }

  /**
   * An id ending in ".tip" sets the title. An img with id "logo" reads key "logo.tip" into its
   * title. Any other element gets its content from key "logo". Missing keys leave the element
   * unchanged.
   */
  def handleElement(lookup: Map[String, String])(el: Element): Unit = {
    val id = el.id()
    if (isTooltip(id)) {
      lookup.get(id).foreach{v => el.attr("title", v.trim())}
    } else {
      if (isImg(el)) {
        lookup.get(id + ".tip").foreach{v => el.attr("title", v.trim())}
      } else {
        lookup.get(id).foreach{v => handleContent(el, v.trim())}
      }
    }
  }

  // content starting with "<" is treated as markup, anything else as plain text
  def handleContent(el: Element, content: String): Unit = {
    if (content.startsWith("<")) {
      el.html(content)
    } else {
      el.text(content)
    }
  }

  def isTooltip(id: String): Boolean = id.endsWith(".tip")

  def isImg(el: Element): Boolean = el.tagName() == "img"
}
