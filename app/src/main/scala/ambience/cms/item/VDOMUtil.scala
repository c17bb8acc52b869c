/*
 * Builds mutable virtual-DOM elements (links, images, iframes, text spans) for CMS items and
 * applies inline CSS read from JSON settings. Each builder reads string fields through a JsonLens
 * rooted at the given path, drops values that are missing or blank via emptyToNone, and writes the
 * rest as attributes or CSS on a VElement. Link and image URLs come from BaseLayoutContext; in
 * template mode link hrefs are left empty. The setCss family mutates the element passed in rather
 * than returning a new one.
 */
package ambience.cms.item

import ambience.cms.{BaseLayoutContext, Href, Lenses}
import com.alvator.json.JsonLens
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import io.circe.generic.auto._

object VDOMUtil {

  val I18nCssClass = "elx-cms-i18n"

  /**
   * Small factories: each call creates a fresh VElement, and a cls argument is passed straight to
   * the VElement constructor.
   */
  object VE {
    def br(): VElement = VElement("br")

    def div(id: String, cls: String):  VElement = div(cls).attr("id", id)

    def div(cls: String):  VElement = VElement("div", cls)

    def div():  VElement = VElement("div")

    def span(id: String, text: String, cls: String):  VElement = VElement("span", cls).text(text).attr("id", id)

    def span(text: String, cls: String):  VElement = VElement("span", cls).text(text)

    def span(cls: String):  VElement = VElement("span", cls)

    def span():  VElement = VElement("span")

    def ul():  VElement = VElement("ul")

    def ul(cls: String):  VElement = VElement("ul", cls)

    def li():  VElement = VElement("li")

    def li(cls: String):  VElement = VElement("li", cls)

    /**
     * Width and height go in as inline CSS, not attributes; the title is set only when the tooltip
     * is non-blank.
     */
    def img(src: String, width: String, height: String, tooltip: String):  VElement = {
      val image = img(src).css("width", width).css("height", height)
      emptyToNone(tooltip).foreach( t =>
        image.attr("title", t)
      )
      image
    }

    /**
     * Same as img but with no sizing, so callers can apply their own CSS map.
     */
    def img2(src: String, tooltip: String):  VElement = {
      val image = img(src)
      emptyToNone(tooltip).foreach( t =>
        image.attr("title", t)
      )
      image
    }

    def img(src: String):  VElement = VElement("img").attr("src", src)

    def i(cls: String):  VElement = VElement("i").addClass(cls)

    def button(label: String):  VElement = VElement("button").text(label)

    def button(label: String, cls: String):  VElement = VElement("button", cls).text(label)

    /**
     * The label becomes text content. href and target are both skipped when href is blank, so a("
     * ", Some("x"), Some("_blank")) yields an anchor with text "x" and no attributes.
     */
    def a(href: String, labelOpt: Option[String] = None, targetOpt: Option[String] = None):  VElement = {
      val a = VElement("a")
      labelOpt.foreach { s => a.text(s) }
      if(href.trim.nonEmpty) {
        a.attr("href", href)
        targetOpt.foreach { t => a.attr("target", t) }
      }
      a
    }
  }

  val PreventDefault: String = ""

  def buildIframe(name: String, src: String):  VElement = VElement("iframe").attr("name", name)
    .attr("loading", "lazy").attr("src", src).attr("scrolling", "yes").addClass("elx-cms-iframe")

  /**
   * Returns None only when the built href is empty, which happens in template mode because
   * buildHref returns PreventDefault. If the href field does not decode as Href, the link still
   * gets href "invalid-href". target defaults to "_blank".
   */
  def buildLink(cxt: BaseLayoutContext, json: Json, path: JsonLens = JsonLens.root):  Option[VElement] = {
    val lens = path.selectDynamic("href")
    val href =
      lens.as[Href].getOption(json).map { h =>
        buildHref(cxt, h)
      }.getOrElse("invalid-href")

    val hrefOpt = if (href.isEmpty) None else Some(href)

    hrefOpt.map { h =>
      val target =
        path.selectDynamic("target").string.getOption(json).getOrElse("_blank")

      VE.a(h.trim, targetOpt = Some(target))
    }
  }

  /**
   * Always returns an anchor. On a decode failure it falls back to href "invalid-href" and label
   * "invalid-label".
   */
  def buildLinkWithLabel(cxt: BaseLayoutContext, json: Json, path: JsonLens = JsonLens.root, faCssClasses: List[String]): VElement = {
    val lens = path.selectDynamic("href")
    val (pageOpt, href, label) =
      lens.as[Href].getOption(json).map { h =>
        // Matches the link to a known page. Page links compare by page name; any other type strips
        // ".html" and checks the path suffix, so "/docs/about.html" becomes "/docs/about" and
        // matches urlPageName "about".
        val pageOpt = cxt.getPages().find { p =>
          import Href._
          h.`type` match {
            case Page => p.name == h.value
            case _ => h.value.replace(".html", "").endsWith(s"/${p.urlPageName}")
          }
        }
        (pageOpt, buildHref(cxt, h), getLinkLabel(cxt, h, json, path))
      }.getOrElse((None, "invalid-href", "invalid-label"))

    val target = path.selectDynamic("target").string.getOption(json).getOrElse("_blank")

    val a = VE.a(href.trim, Some(label), Some(target))

    // The plain text is cleared because addFaClasses puts the label back inside its own span next
    // to the icon.
    if(faCssClasses.nonEmpty) {
      a.text("")
      addFaClasses(a, label, faCssClasses)
    }

    // Only set when a page matched; data-path rebuilds the file name from urlPageName.
    pageOpt.foreach { p =>
      a.attr("data-name", p.name)
      a.attr("data-path", s"${p.urlPageName}.html")
    }

    a
  }

  /**
   * With "fa-elx-right" in the list the label comes first and the icon second; otherwise the icon
   * comes first. The icon span carries all the given classes, the marker class included. The
   * element is mutated and returned.
   */
  def addFaClasses(el: VElement, label: String, faCssClasses: List[String]): VElement = {
    if (faCssClasses.contains("fa-elx-right")) {
      VE.span("label-left").text(label).appendTo(el)
      VE.span("icon").addClass(faCssClasses.mkString(" ")).appendTo(el)
    } else {
      VE.span("icon").addClass(faCssClasses.mkString(" ")).appendTo(el)
      VE.span("label-right").text(label).appendTo(el)
    }
    el
  }

  /**
   * Returns the trimmed "label" string under path, or an empty string when it is absent.
   */
  def getLinkLabel(cxt: BaseLayoutContext, href: Href, json: Json, path: JsonLens): String = {
      path.selectDynamic("label").string.getOption(json).map(_.trim).getOrElse("")
  }

  /**
   * Template rendering gets PreventDefault instead of a real page URL.
   */
  def buildHref(cxt: BaseLayoutContext, href: Href): String = {
    if (cxt.isTemplate) PreventDefault
    else cxt.buildPageUrl(href)
  }

  def buildImage(cxt: BaseLayoutContext, json: Json):  Option[VElement] = buildImage(cxt, json, JsonLens.root)

  /**
   * None when the resource name is missing or blank. Blank width or height becomes "auto", and
   * verticalAlign defaults to "baseline".
   */
  def buildImage(cxt: BaseLayoutContext, json: Json, path: JsonLens):  Option[VElement] = {
    import Lenses.Resource._
    name(json).flatMap(emptyToNone).map { _ =>
      val width = path.selectDynamic("width").string.getOption(json).map(autoOnEmpty).getOrElse("auto")
      val height = path.selectDynamic("height").string.getOption(json).map(autoOnEmpty).getOrElse("auto")
      val tip = path.selectDynamic("tooltip").string.getOption(json)
      val src = cxt.buildImageUrl(json)
      val vAlign = path.selectDynamic("verticalAlign").string.getOption(json).getOrElse("baseline")

      buildImage(src, width, height, tip).css("vertical-align", vAlign)
    }
  }

  /**
   * Applies the caller's CSS map instead of width, height and vertical alignment from JSON.
   */
  def buildImage2(cxt: BaseLayoutContext, json: Json, imageCSS: Map[String, String], path: JsonLens):  Option[VElement] = {
    import Lenses.Resource._
    name(json).flatMap(emptyToNone).map { _ =>
      val tip = path.selectDynamic("tooltip").string.getOption(json)
      val src = cxt.buildImageUrl(json)

      buildImage2(src, tip).css(imageCSS)
    }
  }

  /**
   * Falls back to an img with an empty src, so layout keeps a placeholder. vertical-align is
   * applied again on both branches.
   */
  def buildImageOrEmpty(cxt: BaseLayoutContext, json: Json, path: JsonLens = JsonLens.root):  VElement = {
    val width = path.selectDynamic("width").string.getOption(json).map(autoOnEmpty).getOrElse("auto")
    val height = path.selectDynamic("height").string.getOption(json).map(autoOnEmpty).getOrElse("auto")
    val tip = path.selectDynamic("tooltip").string.getOption(json)
    val vAlign = path.selectDynamic("verticalAlign").string.getOption(json).getOrElse("baseline")

    buildImage(cxt, json, path).getOrElse {
      buildImage("", width, height, tip)
    }.css("vertical-align", vAlign)
  }

  /**
   * The CSS map is applied a second time on the built image and applied to the fallback.
   */
  def buildImageOrEmpty2(cxt: BaseLayoutContext, json: Json, imageCSS: Map[String, String], path: JsonLens = JsonLens.root):  VElement = {
    val tip = path.selectDynamic("tooltip").string.getOption(json)

    buildImage2(cxt, json, imageCSS, path).getOrElse {
      buildImage2("", tip)
    }.css(imageCSS)
  }

  /**
   * alt is always written, as an empty string when absent.
   */
  private def buildImage(src: String, width: String, height: String, tooltip: Option[String] = None, alt: Option[String] = None):  VElement =
    VE.img(src, width, height, tooltip.getOrElse("")).attr("alt", alt.getOrElse(""))

  def buildImage2(src: String, tooltip: Option[String] = None, alt: Option[String] = None):  VElement =
    VE.img2(src, tooltip.getOrElse("")).attr("alt", alt.getOrElse(""))

  /**
   * Expects sibling objects "border", "margin" and "padding" under path; colors are read from path
   * itself.
   */
  def setCss(json: Json, el: VElement, path: JsonLens = JsonLens.root): Unit = {
    setColor(json, el, path)
    setBorder(json, el, path.selectDynamic("border"))
    setMargin(json, el, path.selectDynamic("margin"))
    setPadding(json, el, path.selectDynamic("padding"))
  }

  /**
   * For each of width, style, color and radius it sets a shorthand such as border-width from
   * border.width and per-side values such as border-left-width from border.left.width.
   */
  def setBorder(json: Json, el: VElement, path: JsonLens): Unit = {
    val fn = ltrbPropSet2(json, el, path, "border")(_)
    fn("width"); fn("style"); fn("color"); fn("radius")
  }

  def setMargin(json: Json, el: VElement, path: JsonLens): Unit = ltrbPropSet1(json, el, path, "margin")

  def setPadding(json: Json, el: VElement, path: JsonLens): Unit = ltrbPropSet1(json, el, path, "padding")

  def setColor(json: Json, el: VElement, path: JsonLens = JsonLens.root): Unit = {
    path.selectDynamic("backgroundColor").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("background-color", s)
    )
    path.selectDynamic("color").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("color", s)
    )
  }

  /**
   * setFont1 handles only family and size; setFont2 also adds weight and style.
   */
  def setFont1(json: Json, el: VElement, path: JsonLens = JsonLens.root): Unit = {
    path.selectDynamic("font").selectDynamic("family").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-family", s)
    )
    path.selectDynamic("font").selectDynamic("size").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-size", s)
    )
  }

  def setFont2(json: Json, el: VElement, path: JsonLens = JsonLens.root): Unit = {
    path.selectDynamic("font").selectDynamic("family").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-family", s)
    )
    path.selectDynamic("font").selectDynamic("size").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-size", s)
    )
    path.selectDynamic("font").selectDynamic("weight").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-weight", s)
    )
    path.selectDynamic("font").selectDynamic("style").string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css("font-style", s)
    )
  }

  /**
   * Splits text on newlines and tabs. For "ab\tc\nd" it appends span("ab"), a tab span, span("c"),
   * br, span("d"). Consecutive newlines each add a br. Without icon classes cls goes on the
   * returned span. With icon classes the result is a new wrapper carrying cls, and the inner text
   * span has none.
   */
  def buildText(text: String, cls: String, faCssClasses: List[String] = Nil):  VElement = {
    val span = VE.span()
    val elems = collection.mutable.ListBuffer.empty[VElement]
    val colElems = collection.mutable.ListBuffer.empty[Char]

    def isNL(c: Char) = c == '\n'
    def isTab(c: Char) = c == '\t'
    // Emits the pending run of characters as one span; it does nothing when the run is empty.
    def addSpan(): Unit = {
      if(colElems.nonEmpty)
        elems += VE.span(colElems.mkString(""), "mmm")
      colElems.clear()
    }

    for(curr <- text) {
      if(!isNL(curr) && !isTab(curr)) {
        colElems += curr
      }
      else {
        addSpan()
        if(isNL(curr)) elems += VE.br()
        if(isTab(curr)) elems += VE.span("elx-cms-html-tab-char")
      }
    }
    // Flushes trailing characters after the last newline or tab.
    addSpan()

    elems.foreach(_.appendTo(span))

    if(faCssClasses.isEmpty) {
      span.addClass(cls)
    }
    else {
      val s = VE.span().addClass(cls)

      if (faCssClasses.contains("fa-elx-right")) {
          span.appendTo(s)
          VE.span(faCssClasses.mkString(" ")).appendTo(s)
          s
        }
        else {
          VE.span(faCssClasses.mkString(" ")).appendTo(s)
          span.appendTo(s)
          s
        }
    }
  }

  /**
   * path here is already the group object, so setMargin reads margin.margin as the shorthand and
   * margin.left, margin.top and so on for the per-side values such as margin-left.
   */
  def ltrbPropSet1(json: Json, el: VElement, path: JsonLens, propGroup: String): Unit = {
    path.selectDynamic(propGroup).string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css(propGroup, s)
    )

    val fn = path1(json, el, path, propGroup)(_)
    fn("left"); fn("top"); fn("right"); fn("bottom")
  }

  /**
   * Curried on prop so setBorder can call it once per property name.
   */
  def ltrbPropSet2(json: Json, el: VElement, path: JsonLens, propGroup: String)(prop: String): Unit = {
    path.selectDynamic(prop).string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css(s"$propGroup-$prop", s)
    )

    val fn = path2(json, el, path, propGroup)(_, _)
    fn("left", prop); fn("top", prop); fn("right", prop); fn("bottom", prop)
  }

  def path1(json: Json, el: VElement, path: JsonLens, propGroup: String)(side: String): Unit = {
    path.selectDynamic(side).string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css(s"$propGroup-$side", s)
    )
  }

  /**
   * Reads side.prop, e.g. left.width, and writes the CSS name as group-side-prop.
   */
  def path2(json: Json, el: VElement, path: JsonLens, propGroup: String)(side: String, prop: String): Unit = {
    path.selectDynamic(side).selectDynamic(prop).string.getOption(json).flatMap(emptyToNone).foreach( s =>
      el.css(s"$propGroup-$side-$prop", s)
    )
  }

  def emptyToNone(strOpt: Option[String]):  Option[String] = strOpt.flatMap(emptyToNone)

  /**
   * Null-safe through Option(str). It drops whitespace-only strings but keeps the untrimmed value.
   */
  def emptyToNone(str: String):  Option[String] = Option(str).collect { case s if s.trim.nonEmpty => s}

  /**
   * Unlike emptyToNone, it returns the trimmed value.
   */
  def autoOnEmpty(v: String): String = if(v.trim.isEmpty) "auto" else v.trim
}
