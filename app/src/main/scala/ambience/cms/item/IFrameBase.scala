/*
 * Defines an iframe item built from its id and source URL, which cannot hold children. Width and
 * height are set inline by build and also emitted by cssMapList from the same iframeCSS map.
 */
package ambience.cms.item

import ambience.cms.item.VDOMUtil._
import ambience.cms.{JsonUtils, Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json

trait IFrameBase extends ItemBase {

  override val itemType: String = "iframe"
  override val typeLabel: String = "IFrame"
  override val icon: String = "iframe.png"

  override val canBeParent: Boolean = false

  override val defaultProperties: Json =
    JsonUtils.defaultProps(itemType, JsonUtils.WidthStr(), JsonUtils.HeightStr(), JsonUtils.EmptySource)

  def buildNoStyle(pi: PageItem): VElement = {
    // A missing source becomes the empty string.
    val source: String = Lenses.Source.getOption(pi.json).getOrElse("")
    withBaseSettings(buildIframe(pi.id, source), pi)
  }
  def build(pi: PageItem): VElement = buildNoStyle(pi).css(iframeCSS(pi.json))
  /**
   * Only width and height are produced here, with no setCss properties. A missing value becomes
   * "auto": width "300px" with no height gives Map(width -> 300px, height -> auto).
   */
  def iframeCSS(json: Json): Map[String, String] = {
    val width = Lenses.WidthString.getOption(json).getOrElse("auto")
    val height = Lenses.HeightString.getOption(json).getOrElse("auto")
    Map("width" -> width, "height" -> height)
  }

  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, iframeCSS(pi.json)) :: Nil

}
