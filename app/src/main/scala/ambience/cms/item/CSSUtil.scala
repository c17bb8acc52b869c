/*
 * Builds CSS property maps for CMS items from a JSON style object, reading each value through a
 * JsonLens below the given path. Most readers drop missing, null or whitespace-only strings, so a
 * property appears only when the JSON gives a real value. setCss joins the colour, border, margin
 * and padding maps, whose keys never clash. The side helpers expand a group into its shorthand
 * plus left, top, right and bottom forms.
 */
package ambience.cms.item

import com.alvator.json.JsonLens
import com.alvator.json.JsonLens._
import io.circe._

object CSSUtil {

  /**
   * Blank or absent width and height become auto, and other values are trimmed; vertical-align
   * falls back to baseline only when absent, so an empty string passes through.
   */
  def setImageCSS(
    json: Json,
    path: JsonLens        = JsonLens.root
  ): Map[String, String] = {
    val width             = path.width.string.getOption(json)
      .map(autoOnEmpty)
      .getOrElse("auto")
    val height            = path.height.string.getOption(json)
      .map(autoOnEmpty)
      .getOrElse("auto")
    val vAlign            = path.verticalAlign.string.getOption(json)
      .getOrElse("baseline")

    Map(
      "width"           -> width,
      "height"          -> height,
      "vertical-align"  -> vAlign
    )
  }

  def setCss(
    json: Json,
    path: JsonLens        = JsonLens.root
  ): Map[String, String]  =
    setColor(json, path) ++
      setBorder(json, path.border) ++
      setMargin(json, path.margin) ++
      setPadding(json, path.padding)

  def setBorder(
    json: Json,
    path: JsonLens
  ): Map[String, String]  = {
    // Fixed to the border group, so fn("width") yields border-width plus border-left-width and the
    // other three sides.
    val fn                = ltrbPropSet2(json, path, "border") _
    fn("width") ++ fn("style") ++ fn("color") ++ fn("radius")
  }

  def setMargin(
    json: Json,
    path: JsonLens
  ): Map[String, String]  =
    ltrbPropSet1(json, path, "margin")

  def setPadding(
    json: Json,
    path: JsonLens
  ): Map[String, String]  =
    ltrbPropSet1(json, path, "padding")

  def setColor(
    json: Json,
    path: JsonLens        = JsonLens.root
  ): Map[String, String]  =
    path.backgroundColor.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("background-color" -> v))
      .getOrElse(Map.empty) ++
    path.color.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("color" -> v))
      .getOrElse(Map.empty)

  def setFont1(
    json: Json,
    path: JsonLens        = JsonLens.root
  ): Map[String, String]  =
    path.font.family.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("font-family" -> v))
      .getOrElse(Map.empty) ++
    path.font.size.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("font-size" -> v))
      .getOrElse(Map.empty)

  /**
   * Font weight and style are added to setFont1's keys, none of which clash.
   */
  def setFont2(
    json: Json,
    path: JsonLens        = JsonLens.root
  ): Map[String, String] = {
    val m1 = setFont1(json, path)
    val m2 = path.font.weight.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("font-weight" -> v))
      .getOrElse(Map.empty)
    val m3 = path.font.style.string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map("font-style" -> v))
      .getOrElse(Map.empty)

    m1 ++ m2 ++ m3
  }

  /**
   * E.g. group margin, with margin "4px", top "2px" and left "", gives margin -> 4px and
   * margin-top -> 2px, because the blank left is dropped.
   */
  def ltrbPropSet1(
    json: Json, path: JsonLens, propGroup: String
  ): Map[String, String] = {
    val m1 = path.selectDynamic(propGroup).string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map(propGroup -> v))
      .getOrElse(Map.empty)

    val fn = path1(json, path, propGroup) _

    m1 ++ fn("left") ++ fn("top") ++ fn("right") ++ fn("bottom")
  }

  /**
   * Side values are read at path.side.prop and keyed group-side-prop, as in border-top-color.
   */
  def ltrbPropSet2(
    json: Json, path: JsonLens, propGroup: String
  )(prop: String): Map[String, String] = {
    val m1 = path.selectDynamic(prop).string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map(propGroup + "-" + prop -> v))
      .getOrElse(Map.empty)

    val fn = path2(json, path, propGroup) _

    m1 ++ fn("left", prop) ++ fn("top", prop) ++
      fn("right", prop) ++ fn("bottom", prop)
  }

  def path1(
    json: Json, path: JsonLens, propGroup: String
  )(side: String): Map[String, String] =
    path.selectDynamic(side).string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map(propGroup + "-" + side -> v))
      .getOrElse(Map.empty)

  def path2(
    json: Json, path: JsonLens, propGroup: String
  )(side: String, prop: String): Map[String, String] =
    path.selectDynamic(side).selectDynamic(prop)
      .string.getOption(json)
      .flatMap(emptyToNone)
      .map(v => Map(propGroup + "-" + side + "-" + prop -> v))
      .getOrElse(Map.empty)

  /**
   * Lets an optional lens result go through the blank check in one flatMap.
   */
  def emptyToNone(strOpt: Option[String]): Option[String] =
    strOpt.flatMap(emptyToNone)

  /**
   * Option turns null into None, and a kept value is returned untrimmed.
   */
  def emptyToNone(str: String): Option[String] = Option(str).collect {
    case s if s.trim.nonEmpty => s
  }

  def autoOnEmpty(v: String): String =
    if (v.trim.isEmpty) "auto" else v.trim
}
