/*
 * Builds a page item that pairs a text block with an optional image, laid out according to the
 * item's image-align setting. build calls buildNoStyle, which appends the parts from buildText and
 * buildImage in an order chosen by the align prefix, and then applies textImageCSS to the outer
 * div. The hyperlink "from" setting decides whether the link wraps the text, the image or both.
 * cssMapList returns the same style functions as per-selector maps under the item id.
 */
package ambience.cms.item

import scala.concurrent.ExecutionContext.Implicits.global
import com.alvator.json.JsonLens.root
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import io.circe.Json._

import ambience.cms.item.CSSUtil._
import ambience.cms.Lenses.{
  HyperlinkFrom => HyperlinkFromL, ImageAlign => ImageAlignL,
  ImageTooltip => ImageTooltipL, ImageVerticalAlign => ImageVerticalAlignL,
  Resource => ResourceL, Text => TextL, TextAlign => TextAlignL}
import ambience.cms.PageItem
import ambience.cms.BaseLayoutContext
import ambience.cms.item.VDOMUtil.{I18nCssClass, VE}
import ambience.cms.item.defaults.{Image, Color, Font, Hyperlink}
import ambience.cms.JsonUtils._

trait TextImageBase extends ItemBase {

  val itemType    = "text-image"
  val typeLabel   = "Text Image"
  val icon        = "text-image.png"
  val canBeParent = false

  val defaultProperties = defaultProps(itemType,
    EmptyText,
    Font.defaultFieldValue,
    "textAlign" -> fromString("left"),
    "hyperlink"  -> fromFields(Hyperlink.defaultFields ++ List("from" -> fromString("text"))),
    Image.defaultFieldValue,
     Color.FG,
     Color.BG
  )

  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VElement = {
    val div = withBaseSettings(parent, pi)
    // A missing align is treated as "left", which puts the image first.
    val imageAlign = ImageAlignL.getOption(pi.json).getOrElse("left")
    // "top-" values and those that end in "left" or start with "float-" put the image first.
    // "bottom-" values and anything else, such as "right", put the text first.
    if (imageAlign.startsWith("top-")) {
      buildImage (cxt, pi).foreach(_.appendTo(div))
      buildText(cxt, pi).foreach(_.appendTo(div))
    } else if (imageAlign.startsWith("bottom-")) {
      buildText(cxt, pi).foreach(_.appendTo(div))
      buildImage (cxt, pi).foreach(_.appendTo(div))
    } else if (imageAlign.endsWith("left") || imageAlign.startsWith("float-")) {
      buildImage (cxt, pi).foreach(_.appendTo(div))
      buildText(cxt, pi).foreach(_.appendTo(div))
    } else {
      buildText(cxt, pi).foreach(_.appendTo(div))
      buildImage (cxt, pi).foreach(_.appendTo(div))
    }
    div
  }

  def build(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VElement = buildNoStyle(cxt, pi, parent)
    .css(textImageCSS (pi.json))

  def buildText(cxt: BaseLayoutContext, pi: PageItem): Option[VElement] = {
    val id    = s"${pi.id.trim}.txt"
    val json  = pi.json
    val text  = VDOMUtil.buildText(TextL.getOption(json).getOrElse(""), "elx-cms-text")
    text
      .addClass(I18nCssClass)
      .attr("id", id)
    text.css(textCSS(json))
    // When "from" is "text", "both" or missing, the text is placed inside the link. If no link can
    // be built, the bare text is returned, so the result is Some in every branch.
    HyperlinkFromL.getOption(json).getOrElse("text") match {
      case "text" | "both" =>
        buildLink(cxt, json) match {
          case Some(link) =>
            text.appendTo(link)
            Some(link)
          case _ => Some(text)
        }
      case _ => Some(text)
    }
  }

  def buildLink(cxt: BaseLayoutContext, json: Json): Option[VElement] =
    VDOMUtil.buildLink (cxt, json, root.hyperlink)

  def buildImage(cxt: BaseLayoutContext, pi: PageItem): Option[VElement] = {
    val id    = s"${pi.id.trim}.img.tip"
    val json  = pi.json
    // A blank or missing resource name yields None, so buildNoStyle then appends only the text.
    val name  = ResourceL.name(json).getOrElse("").trim

    if (name.nonEmpty) {
      val tooltip = ImageTooltipL.getOption(json).getOrElse("").trim
      val imageAlign = ImageAlignL.getOption(json).getOrElse("left")
      val image = VDOMUtil
        .buildImageOrEmpty2(cxt, json, imageCSS(json),  root.image)
        .addClass("image-" + imageAlign)

      image
        .addClass(I18nCssClass)
        .attr("id", id)

      if (tooltip.nonEmpty) image.attr("title", tooltip)

      val div = VE.div("image-container")
        .css(imageContainerCSS(json))

      // The image is wrapped in a link only for "image" or "both". Every branch still returns the
      // container div.
      HyperlinkFromL.getOption(json).getOrElse("text") match {
        case "image" | "both" =>
          VDOMUtil.buildLink(cxt, json) match {
            case Some(link) =>
              image.appendTo(link)
              link.appendTo(div)
              Some(div)
            case _ =>
              image.appendTo(div)
              Some(div)
          }
        case _ =>
          image.appendTo(div)
          Some(div)
      }
    } else None
  }

  def textImageCSS(json: Json): Map[String, String] = {
    val imageAlign = ImageAlignL.getOption(json).getOrElse("left")

    val vAlign = ImageVerticalAlignL.getOption(json).getOrElse("baseline")

    val tAlign = TextAlignL.getOption(json).getOrElse("left")

    val map =
      // Float aligns skip flex so that the floated image can sit beside the text, and only text
      // alignment is set.
      if (imageAlign.startsWith("float-")) {
        Map(
          "text-align"      -> tAlign
        )
      } else {
        // Top and bottom aligns stack the parts in a column with align-items unset. Other aligns
        // use a row aligned by the vertical setting, for example "right" with no vertical value
        // gives ("row", "baseline").
        val (fd, va) =
          if (imageAlign.startsWith("top-") || imageAlign.startsWith("bottom-"))
            ("column", "unset")
          else
            ("row", vAlign)

        Map(
          "display"                 -> "flex",
          "flex-direction"          -> fd,
          "align-items"             -> va,
          "text-align"              -> tAlign,
          "justify-content"         -> tAlign
        )
      }
    // Entries on the right side of ++ replace any same-named keys that setCss produced.
    setCss(json) ++ map
  }

  def textCSS(json: Json): Map[String, String] = setFont2(json)

  def imageContainerCSS(json: Json): Map[String, String] = {
    val imageAlign = ImageAlignL.getOption(json).getOrElse("left")

    // Side and float aligns only make the container inline-block. For example, "left" gives just
    // display: inline-block.
    if (!imageAlign.startsWith("top-") && !imageAlign.startsWith("bottom-"))
      Map("display" -> "inline-block")
    else {
      // e.g. "top-right" gives "right"
      val textAlign =
        imageAlign.split("-").toList match {
          case _ :: r :: Nil => r
          case _             => "left"
        }

      Map(
        "text-align" -> {
          // "top-right" maps to "end". "top-left", "bottom-center", and "top-" alone (split gives
          // one part, so the fallback "left") all map to "start".
          if (textAlign == "right") "end" else "start"
        },
        "display" -> "inline-block"
      )
    }
  }

  def imageCSS(json: Json): Map[String, String] = setImageCSS(json, root.image)

  /**
   * Each style function is paired with a selector scoped under the item id: the item itself, its
   * text, its image container and its img elements.
   */
  override def cssMapList(pi: PageItem): List[CSSMap] = {
    CSSMap(pi.id, textImageCSS(pi.json)) ::
      CSSMap(s"${pi.id} .elx-cms-text", textCSS(pi.json)) ::
      CSSMap(s"${pi.id} .image-container", imageContainerCSS(pi.json)) ::
      CSSMap(s"${pi.id} img", imageCSS(pi.json)) :: Nil
  }
}
