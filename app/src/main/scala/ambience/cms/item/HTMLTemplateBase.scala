/*
 * Defines an HTML template item that renders as a wrapper div holding a hidden loading spinner and
 * an empty body div. Its uuid, dataset name and no-item text are exposed as data- attributes.
 * build returns both the styled outer element and the body, so content can be placed into the body
 * separately.
 */
package ambience.cms.item

import ambience.cms.item.CSSUtil._
import ambience.cms.item.VDOMUtil.VE
import ambience.cms.{JsonUtils, Lenses, PageItem}
import com.alvator.vdom.mutable
import io.circe.Json

import java.util.UUID

trait HTMLTemplateBase extends ItemBase {
  override val itemType: String   = "html-template"
  override val typeLabel: String  = "HTML Template"
  override val icon: String       = "html-template.png"
  override val canBeParent: Boolean = false

  /**
   * As a def this is built on each use, so every use of these defaults sees a fresh uuid.
   */
  override def defaultProperties: Json =
    JsonUtils.defaultProps(itemType, "uuid" -> Json.fromString(UUID.randomUUID().toString),
      JsonUtils.EmptyDataset, JsonUtils.EmptyHTML, JsonUtils.emptyStringField("noItemTxt"))

  def buildNoStyle(pi: PageItem): ItemBase.VELementHolder2 = {
    val uuid: String = Lenses.UUID.getOption(pi.json).getOrElse("")
    // data-hasdataset is the string "true" or "false", set only by whether a dataset name is
    // present.
    val dsName: String = Lenses.Dataset.getOption(pi.json).getOrElse("")
    val noItemTxt: String = Lenses.NoItemText.getOption(pi.json).getOrElse("")
    val el = VE.div("elx-cms-html-template")
      .attr("data-uuid", uuid)
      .attr("data-hasdataset", dsName.nonEmpty.toString)
      .attr("data-no-item-text", noItemTxt)
    // The spinner is appended before the body and starts hidden.
    mutable.Image("Loading.gif").addClass("spinner").appendTo(el).hide()
    val body = VE.div("elx-cms-html-template-body").appendTo(el)
    // Base settings are applied after both children are appended. The result, not el itself,
    // becomes the holder's parent, and that is the element build styles.
    val div = withBaseSettings(el, pi)
    ItemBase.VELementHolder2(div, body)
  }

  def build(pi: PageItem): ItemBase.VELementHolder2 = {
    val h: ItemBase.VELementHolder2 = buildNoStyle(pi)
    h.parent.css(htmlTemplateCSS(pi.json))
    h
  }

  def htmlTemplateCSS(json: Json): Map[String, String] = setCss(json)

  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, htmlTemplateCSS(pi.json)) :: Nil

}
