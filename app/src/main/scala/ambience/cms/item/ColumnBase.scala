/*
 * Renders a column page item as a virtual DOM container. The parent element gets column styling,
 * an optional header holding heading text, an image and a description, and an empty body element
 * that callers fill with child items. build adds the inline CSS from columnCSS on top of
 * buildNoStyle. cssMapList emits the same style maps as selector rules scoped under the item's id,
 * so its selectors depend on the class names created in the builders below.
 */
package ambience
package cms
package item

import com.alvator.json.JsonLens.root
import com.alvator.vdom.mutable._

import io.circe._

import ambience.cms.item.ItemBase.VELementHolder2
import ambience.cms.item.VDOMUtil._
import ambience.cms.JsonUtils._
import ambience.cms.item.defaults._

trait ColumnBase extends ItemBase {
  import Lenses._

  val itemType = "column"
  val typeLabel = "Column"
  val icon = "column.png"
  def canBeParent = true

  val defaultProperties = defaultProps(itemType,
    Heading.defaultFieldValue, defaults.Image.defaultFieldValue, Description.defaultFieldValue,
    MaxWidthStr(), MinWidthStr(), Color.FG, Color.BG, Border.defaultJson, Padding.defaultJson, Margin.defaultJson)

  /**
   * Returns the outer element together with the body. The header div is created only when a
   * heading or a description exists, so an item with neither gets just the body div appended.
   */
  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VELementHolder2 = {
    val div = withBaseSettings(parent.addClass("elx-cms-column"), pi)

    val headingOpt = buildHeading(cxt, pi)
    val descOpt = buildDescription(pi)

    if (headingOpt.isDefined || descOpt.isDefined) {
      val header = VE.div("elx-cms-column-header").appendTo(div)

      headingOpt.foreach(_.appendTo(header))
      descOpt.foreach(_.appendTo(header))
    }

    val body = VE.div("elx-cms-column-body").appendTo(div)
    VELementHolder2(div, body)
  }

  def build(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VELementHolder2 = {
    val holder = buildNoStyle(cxt, pi, parent)
    // Only the outer element gets inline styles here, because the heading and description parts
    // already get theirs while they are built.
    holder.parent.css(columnCSS(pi.json))
    holder
  }

  def buildHeading(cxt: BaseLayoutContext, pi: PageItem): Option[VElement] = {
    val id = pi.id.trim + ".heading"

    val json = pi.json
    // Blank or missing heading text yields no text element. The i18n id comes from the trimmed
    // item id, so an id of " col1 " gives "col1.heading".
    val textOpt = HeadingText.getOption(json).flatMap(emptyToNone).map { txt =>
      val el = buildText(txt, "heading-txt")
      el.addClass(I18nCssClass).attr("id", id)
      setFont2(json, el, root.heading)
      el
    }

    val imageOpt = buildImage2(cxt, json, imageCSS(json), root.image)
    if (textOpt.isDefined || imageOpt.isDefined) {
      val div = VE.div("elx-cms-column-heading").css(headingCSS(json))

      // Any value other than "left" puts the text first and the image after it, with class
      // image-right.
      val imageAlign = ImageAlign.getOption(json).getOrElse("left")
      val innerDiv = VE.div("heading-inner").appendTo(div)
      innerDiv.css(headingInnerCSS(json))

      if (imageAlign == "left") {
        imageOpt.foreach(_.appendTo(innerDiv).addClass("image-left"))
        textOpt.foreach(_.appendTo(innerDiv))
      } else {
        textOpt.foreach(_.appendTo(innerDiv))
        imageOpt.foreach(_.appendTo(innerDiv).addClass("image-right"))
      }

      // give the image an i18n id for its tooltip
      imageOpt.foreach(_.addClass(I18nCssClass).attr("id", id+".img.tip"))

      Some(div)
    } else None
  }

  def buildDescription(pi: PageItem): Option[VElement] = {
    val id = pi.id.trim + ".desc"

    val json = pi.json
    DescriptionText.getOption(json).flatMap(emptyToNone).map { desc =>
      val div = VE.div("elx-cms-column-description").css(descCSS(json))

      val span = buildText(desc, "description-text").appendTo(div)
      span.addClass(I18nCssClass).attr("id", id)
      span.css(descTextCSS(json))
      div
    }
  }

  /**
   * Missing widths fall back to auto and none. Values are trimmed, and a blank one drops the
   * property, so a min width of "  " leaves no min-width key. Because these entries are added
   * last, they replace any width keys coming from setCss.
   */
  def columnCSS(json: Json) = {
    val minWidth = MinWidthString.getOption(json).getOrElse("auto").trim
    val maxWidth = MaxWidthString.getOption(json).getOrElse("none").trim

    val m1 = if (minWidth.nonEmpty) Map("min-width" -> minWidth) else Map.empty
    val m2 = if (maxWidth.nonEmpty) Map("max-width" -> maxWidth) else Map.empty

    CSSUtil.setCss(json) ++ m1 ++ m2
  }

  /**
   * Yields an empty map when there is no non-empty heading text, so no font rule is emitted for an
   * absent heading.
   */
  def headingTextCSS(json: Json) = HeadingText.getOption(json).flatMap(emptyToNone).map { _ =>
    CSSUtil.setFont2(json, root.heading)
  }.getOrElse(Map.empty)

  def headingCSS(json: Json) = {
    val tAlign = HeadingTextAlign.getOption(json).getOrElse("left")
    Map("text-align" -> tAlign)
  }

  def headingInnerCSS(json: Json) = {
    val vAlign = ImageVerticalAlign.getOption(json).getOrElse("baseline")
    Map(
      "display" -> "inline-flex",
      "align-items" -> vAlign
    )
  }

  def imageCSS(json: Json) = CSSUtil.setImageCSS(json, root.image)

  def descCSS(json: Json) = {
    val tAlign = DescriptionTextAlign.getOption(json).getOrElse("left")
    Map("text-align" -> tAlign)
  }

  def descTextCSS(json: Json) = CSSUtil.setFont2(json, root.description)

  /**
   * Each map is paired with a selector under the item id that matches class names set in
   * buildNoStyle, buildHeading and buildDescription. Renaming a class there needs the same change
   * here.
   */
  override def cssMapList(pi: PageItem) = {
    val m1 = columnCSS(pi.json)
    val m2 = headingCSS(pi.json)
    val m3 = headingTextCSS(pi.json)
    val m4 = headingInnerCSS(pi.json)
    val m5 = imageCSS(pi.json)
    val m6 = descCSS(pi.json)
    val m7 = descTextCSS(pi.json)

    List(
      CSSMap(pi.id, m1),
      CSSMap(pi.id + " > .elx-cms-column-header", m2),
      CSSMap(pi.id + " > .elx-cms-column-header .heading-txt", m3),
      CSSMap(pi.id + " > .elx-cms-column-header .heading-inner", m4),
      CSSMap(pi.id + " > .elx-cms-column-header .heading-inner img", m5),
      CSSMap(pi.id + " > .elx-cms-column-header .elx-cms-column-description", m6),
      CSSMap(pi.id + " > .elx-cms-column-header .description-text", m7)
    )
  }

}
