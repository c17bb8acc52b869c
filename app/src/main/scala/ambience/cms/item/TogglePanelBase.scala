/*
 * Builds a toggle panel page item: a header holding two text labels and up to two images, followed
 * by a body element that receives the item's children. build calls buildNoStyle and then puts the
 * panel CSS on the outer element. buildHeader combines buildTexts and buildImages into a flex
 * container, with the images before or after the texts depending on imageAlign. The second label
 * and second image are styled with display none, so only the first pair shows at first. cssMapList
 * reuses the same CSS helpers to emit selector-keyed style maps scoped under the item id.
 */
package ambience.cms.item

import ambience.cms.item.defaults.{Border, Color, Font, Margin, Padding}
import ambience.cms.{BaseLayoutContext, Lenses, PageItem}
import com.alvator.json.JsonLens
import com.alvator.vdom.mutable.VElement
import ambience.cms.JsonUtils._
import ambience.cms.Lenses._
import io.circe.Json
import ItemBase.VELementHolder2

trait TogglePanelBase extends ItemBase {
  import VDOMUtil._

  val itemType = "toggle-panel"
  val typeLabel = "Toggle Panel"
  val icon      = "toggle-panel.png"
  val canBeParent = true
  /**
   * image1 and image2 each start as objects with an empty tooltip and resource options; findJSON
   * and buildImage read the resource name from these objects.
   */
  val defaultProperties = defaultProps(itemType,
    "text1" → Json.fromString("Show More"),
    "text2" → Json.fromString("Show Less"),
    Font.defaultFieldValue,
    EmptyCSSClasses,
    "textAlign" → Json.fromString("left"),
    WidthStr(),
    HeightStr(),
    "verticalAlign" → Json.fromString("baseline"),
    "imageAlign" → Json.fromString("left"),
    "image1" → Json.obj("tooltip" → EmptyJsonString, EmptyResourceOptions),
    "image2" → Json.obj("tooltip" → EmptyJsonString, EmptyResourceOptions),
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson
  )

  /**
   * The holder pairs the outer panel element with the body div, and children are attached to the
   * body. Appending the header before the body keeps the header first in the panel.
   */
  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VELementHolder2 = {
    val div = withBaseSettings(parent addClass "elx-cms-togglepanel", pi)
    buildHeader(pi.id.trim,cxt, pi.json) appendTo div
    val body = VE.div("elx-cms-togglepanel-body").appendTo(div)
    VELementHolder2(div, body) // the inner element is what will be returned for the children
  }

  def build(cxt: BaseLayoutContext, pi: PageItem, parent: VElement): VELementHolder2 = {
    val h = buildNoStyle(cxt, pi, parent)
    // Styles go on the holder's outer element, not the body, so the body stays unstyled here.
    h.parent.css(togglePanelCSS(pi.json))
    h
  }

  def buildHeader(id: String, cxt: BaseLayoutContext, json: Json) = {
    val (text1El, text2El) = buildTexts(id, json)
    val (image1Opt, image2Opt) = buildImages(id, cxt, json)
    val div = VE.div("elx-cms-togglepanel-header").css(toggleHeaderCSS(json))
    // A missing imageAlign counts as "left". Only "left" or "start" put the images before the
    // texts; any other value, such as "right", puts them after.
    val imageAlign = Lenses.ImageAlign getOption json getOrElse "left"
    val containerDiv = VE.div("header-container").appendTo(div)
    containerDiv css containerCSS(json)
    if (imageAlign == "left" || imageAlign == "start") {
      image1Opt foreach (_ appendTo containerDiv addClass "image-left")
      image2Opt foreach (_ appendTo containerDiv addClass "image-left")
      text1El appendTo containerDiv
      text2El appendTo containerDiv
    } else {
      text1El appendTo containerDiv
      text2El appendTo containerDiv
      image1Opt foreach (_ appendTo containerDiv addClass "image-right")
      image2Opt foreach (_ appendTo containerDiv addClass "image-right")
    }
    div
  }

  def buildTexts(id: String, json: Json): (VElement, VElement) = {
    // Each label falls back to the other when its own is absent or empty. For example, text1 "Show
    // More" with an empty text2 gives both elements "Show More"; if both are empty, both get "".
    val text1Opt = (Text1 getOption json flatMap emptyToNone)
    val text2Opt = (Text2 getOption json flatMap emptyToNone)
    val text1    = text1Opt orElse  text2Opt getOrElse ""
    val text2    = text2Opt orElse  text1Opt getOrElse ""
    // Ids come from the trimmed item id, so an item "p1" gets "p1.label1" and "p1.label2".
    val text1El  = buildText(text1, s"header-container-text item1 $I18nCssClass").attr("id", s"$id.label1") css text1CSS(json)
    val text2El  = buildText(text2, s"header-container-text item2 $I18nCssClass").attr("id", s"$id.label2") css text2CSS(json)
    (text1El, text2El)
  }

  def buildImages(id: String, cxt: BaseLayoutContext, json: Json): (Option[VElement], Option[VElement]) = {
    val image1Json = JsonLens.root.selectDynamic("image1").json getOption json getOrElse Json.obj()
    val image2Json = JsonLens.root.selectDynamic("image2").json getOption json getOrElse Json.obj()
    // Each slot falls back to the other slot's JSON when its own resource name is empty, so a
    // single configured image fills both slots. Both are None only when neither has a name.
    val image1Opt = findJSON(image1Json, image2Json) flatMap { j ⇒
      buildImage(cxt, j) map (_.addClass(s"header-container-image item1 $I18nCssClass").attr("id", s"$id.img1.tip").css(image1CSS(j)))
    }
    val image2Opt = findJSON(image2Json, image1Json) flatMap { j ⇒
      buildImage(cxt, j) map (_.addClass(s"header-container-image item2 $I18nCssClass").attr("id", s"$id.img2.tip").css(image2CSS(j)))
    }
    (image1Opt, image2Opt)
  }

  /**
   * Yields None when the resource name is missing or empty. Otherwise the tooltip is read from
   * under path, which defaults to the root.
   */
  def buildImage(cxt: BaseLayoutContext, json: Json, path: JsonLens = JsonLens.root): Option[VElement] = {
    Resource.name(json) flatMap emptyToNone map { _ ⇒
      val tip = path.selectDynamic("tooltip").string getOption json
      val src = cxt buildImageUrl json
      buildImage2(src, tip)
    }
  }

  /**
   * Picks json1 if it has a non-empty resource name, else json2 under the same test, else None.
   */
  def findJSON(json1: Json, json2: Json): Option[Json] = {
    Resource.name(json1) flatMap emptyToNone match {
      case Some(v) if v.nonEmpty ⇒ Some(json1)
      case _ ⇒
        Resource.name(json2) flatMap emptyToNone match {
          case Some(v) if v.nonEmpty ⇒ Some(json2)
          case _ ⇒ None
        }
    }
  }

  def text1CSS(json: Json): Map[String, String] = {
    import CSSUtil._
    setFont2(json)
  }

  /**
   * Same font settings as the first label, plus display none, so the second label starts hidden.
   */
  def text2CSS(json: Json): Map[String, String] = {
    import CSSUtil._
    setFont2(json) ++ Map(
      "display" → "none"
    )
  }

  /**
   * Reads from the chosen image object, not the item JSON. A missing width or height becomes
   * "auto", and a present value passes through autoOnEmpty.
   */
  def image1CSS(json: Json): Map[String, String] = {
    val vAlign = VerticalAlign getOption json getOrElse "baseline"
    val width  = (WidthString   getOption json map autoOnEmpty) getOrElse "auto"
    val height = (HeightString  getOption json map autoOnEmpty) getOrElse "auto"
    Map(
      "width"          → width,
      "height"         → height,
      "vertical-align" → vAlign
    )
  }

  /**
   * Matches image1CSS except for display none, which hides the second image at first.
   */
  def image2CSS(json: Json): Map[String, String] = {
    val vAlign = VerticalAlign getOption json getOrElse "baseline"
    val width  = (WidthString   getOption json map autoOnEmpty) getOrElse "auto"
    val height = (HeightString  getOption json map autoOnEmpty) getOrElse "auto"
    Map(
      "width"          → width,
      "height"         → height,
      "vertical-align" → vAlign,
      "display"        → "none"
    )
  }


  /**
   * vAlign is used as the flex align-items value; the pointer cursor marks the header container as
   * clickable.
   */
  def containerCSS(json: Json): Map[String, String] = {
    val vAlign = VerticalAlign getOption json getOrElse "baseline"
    Map(
      "display" → "inline-flex",
      "align-items" → vAlign,
      "cursor" → "pointer"
    )
  }

  def toggleHeaderCSS(json: Json): Map[String, String] = {
    val tAlign = TextAlign getOption json getOrElse "left"
    Map(
      "text-align" → tAlign
    )
  }

  def togglePanelCSS(json: Json): Map[String, String] = {
    import CSSUtil.setCss
    setCss(json)
  }

  /**
   * The image maps use the same slot fallback as buildImages. With no image configured, they are
   * built from an empty object, giving auto sizes and baseline alignment. The selectors mirror the
   * class names that buildHeader assigns under the item id.
   */
  override def cssMapList(pi: PageItem): List[CSSMap] = {
    import pi._
    val image1Json = JsonLens.root.selectDynamic("image1").json getOption json getOrElse Json.obj()
    val image2Json = JsonLens.root.selectDynamic("image2").json getOption json getOrElse Json.obj()
    val image1Map = image1CSS(findJSON(image1Json, image2Json) getOrElse Json.obj())
    val image2Map = image2CSS(findJSON(image2Json, image1Json) getOrElse Json.obj())
    CSSMap(pi.id, togglePanelCSS(pi.json)) ::
    CSSMap(s"${pi.id} > .elx-cms-togglepanel-header", toggleHeaderCSS(pi.json)) ::
      CSSMap(s"${pi.id} > .elx-cms-togglepanel-header .header-container", containerCSS(pi.json)) ::
      CSSMap(s"${pi.id} > .elx-cms-togglepanel-header .header-container-image.item1", image1Map) ::
      CSSMap(s"${pi.id} > .elx-cms-togglepanel-header .header-container-image.item2", image2Map) ::
      CSSMap(s"${pi.id} > .elx-cms-togglepanel-header .header-container-text.item1", text1CSS(pi.json)) ::
      CSSMap(s"${pi.id} > .elx-cms-togglepanel-header .header-container-text.item2", text2CSS(pi.json)) ::
      Nil
  }

}
