package ambience.cms.item

import ambience.cms.PageItem
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.Lenses.CSSClass

object ItemBase {
  final case class VELementHolder(parent: VElement, children: List[VElement])
  final case class VELementHolder2(parent: VElement, body: VElement)
  final case class VELementHolder3(parent: VElement, header: VElement, body: VElement)
}

trait ItemBase {
  def itemType: String

  // for displaying in the UI
  def typeLabel: String
  def icon: String

  def canBeParent: Boolean

  def defaultProperties: Json

  /**
   * Default leaves the item unchanged; item types that store values override this and getValue.
   */
  def setValue(json: Json): PageItem => PageItem = identity

  def getValue(pi: PageItem): Json => Json = identity

  /**
   * The id is trimmed, and a blank or whitespace-only id adds no id attribute.
   */
  def withId(e: VElement, pi: PageItem): VElement = {
    val test = pi.id.trim()
    if (test.nonEmpty) e.attr("id", test) else e
  }

  def withBaseSettings(e: VElement, pi: PageItem): VElement = {
    val el = withId(e, pi).addClass("item")
    // The loop's results are discarded and el is returned, so these classes rely on addClass
    // changing el in place.
    CSSClass.getOption(pi.json).foreach(s => el.addClass(s))
    el
  }

  /**
   * The given classes are used instead of the CSSClass value in the item's json.
   */
  def withBaseSettings (e: VElement, pi: PageItem, cssClasses: List[String]): VElement = {
    val el = withId(e, pi).addClass("item")
    cssClasses.foreach(s => el.addClass(s))
    el
  }

  // Returns a list of all css entries related to this item type
  // in the form of (element id, list of css entries in the form of a map)
  def cssMapList(pi: PageItem): List[CSSMap] = {
    // A single entry for the item's id with no CSS entries.
    CSSMap(pi.id, Map.empty[String, String]) :: Nil
  }

}
