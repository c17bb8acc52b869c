/*
 * Builds the html, head and body skeleton of a page for a root item, with a title, fixed meta tags
 * and body styles read from the item's JSON. buildNoStyle puts head and body under the html
 * element, fills the head, and still applies rootCSS to the body despite its name. cssMapList
 * returns the same rootCSS map keyed by the item id, so inline styles and stylesheet rules come
 * from one source.
 */
package ambience.cms.item

import ambience.cms.item.ItemBase.VELementHolder3
import ambience.cms.item.defaults.*
import ambience.cms.{BaseLayoutContext, Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.JsonUtils.*

trait RootBase extends ItemBase {
  val itemType     = "root"
  val typeLabel    = "Root"
  val icon         = "page.png"
  val canBeParent  = true
  /**
   * Overflow starts as "hidden", the same value rootCSS falls back to when the key is missing.
   */
  val defaultProperties: Json = defaultProps(
    itemType,
    EmptyTitle,
    "overflow" -> Json.fromString("hidden"),
    EmptyRootOnloadScript,
    EmptyRootStyle,
    EmptyRootResources,
    EmptyI18NProperties,
    Font.defaultFieldValue,
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson
  )

  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem): VELementHolder3 = {
    val html  = withBaseSettings(VElement("html").addClass("light-mode"), pi)
    applyHTMLAttributes(html)
    val head  = VElement("head").appendTo(html)
    val body  = VElement("body").appendTo(html).addClass("elx-cms")
    // the page item's own title wins; otherwise fall back to the current page's name
    val title = Lenses.Title.getOption(pi.json).map(_.trim) match {
      // The title is trimmed before this test, so a title of only spaces such as "  " falls
      // through to the page name, and with no current page the result is "".
      case Some(t) if t.nonEmpty => t
      case _ => cxt.currentPage.map(_.name.trim).getOrElse("")
    }
    VElement("title").appendTo(head).text(title)
    addMetaTags(head, title)
    // The root item's styles go inline on body, not on the html element.
    body.css(rootCSS(pi.json))
    VELementHolder3(html, head, body)
  }

  /**
   * Hook that does nothing here and runs before head and body are added; a subtype can override it
   * to set attributes on html.
   */
  def applyHTMLAttributes(html: VElement): Unit = ()

  def addMetaTags(head: VElement, title: String): Unit = {
    VElement("meta").attr("charset", "utf-8").appendTo(head)
    VElement("meta")
      .attr("name", "viewport")
      .attr("content", "width=device-width, initial-scale=1, shrink-to-fit=no")
      .appendTo(head)
    // The title is embedded in the description, e.g. "Home" gives "CMS Page Home", and an empty
    // title leaves "CMS Page ".
    VElement("meta").attr("name", "description").attr("content", s"CMS Page $title").appendTo(head)
    VElement("meta").attr("http-equiv", "x-ua-compatible").attr("content", "ie=edge").appendTo(head)
  }

  /**
   * The string has no s prefix, so the href is the literal text "${elx-base}".
   */
  def base(): VElement = VElement("base").attr("href", "${elx-base}")

  /**
   * With ++ the right-hand map wins on a duplicate key, so this overflow entry replaces any
   * overflow that setCss produced.
   */
  def rootCSS(json:Json): Map[String, String] =
    CSSUtil.setCss(json) ++ CSSUtil.setFont1(json) ++
    Map("overflow" -> Lenses.Overflow.getOption(json).getOrElse("hidden"))

  override def cssMapList(pi: PageItem): List[CSSMap] =
    List(CSSMap(pi.id, rootCSS(pi.json)))

}
