/*
 * Reads values from a cell's content JSON through optional lenses and turns them into strings
 * ready for HTML. Text getters fall back to an empty string when the lens finds nothing, while
 * getCellType yields None. The style getters split one style object in two: the background-color
 * entry goes to the parent and every other entry goes to the cell. Each part is written as CSS
 * declarations and encoded for an HTML attribute. The safe helpers escape plain text or
 * attributes, or clean markup against a relaxed allow-list.
 */
package ambience
package layout

import com.alvator.coredata.JsonToString
import com.alvator.json.JsonLens

import io.circe.{ Json, JsonObject }
import monocle.Optional
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist
import org.owasp.encoder.Encode

object CellUtil {

  val CellTypeLens: Optional[Json, String]      = JsonLens.root.cellType.string
  val CellStyleLens: Optional[Json, JsonObject] = JsonLens.root.style.obj
  val LabelTextLens: Optional[Json, String]     = JsonLens.root.text.string
  val FieldNameLens: Optional[Json, String]     = JsonLens.root.field.string
  val ImageURLLens: Optional[Json, String]      = JsonLens.root.url.string
  val ImageAltLens: Optional[Json, String]      = JsonLens.root.alt.string
  val RichTextLens: Optional[Json, String]      = JsonLens.root.html.string

  def getCellType(c: Cell): Option[CellType] =
    CellTypeLens
      .getOption(c.content.json)
      .map(CellType.apply)

  /**
   * Keeps only the background-color entry, and gives an empty string when there is no style
   * object.
   */
  def getCellParentStyle(c: Cell): String =
    CellStyleLens
      .getOption(c.content.json)
      .map(extractStyle(parentStyle))
      .getOrElse("")

  def getCellStyle(c: Cell): String =
    CellStyleLens
      .getOption(c.content.json)
      .map(extractStyle(cellStyle))
      .getOrElse("")

  def getLabelText(c: Cell): String =
    LabelTextLens
      .getOption(c.content.json)
      .getOrElse("")

  def getFieldName(c: Cell): String =
    FieldNameLens
      .getOption(c.content.json)
      .getOrElse("")

  def getImageURL(c: Cell): String =
    ImageURLLens
      .getOption(c.content.json)
      .getOrElse("")

  def getImageAlt(c: Cell): String =
    ImageAltLens
      .getOption(c.content.json)
      .getOrElse("")

  def getRichText(c: Cell): String =
    RichTextLens
      .getOption(c.content.json)
      .getOrElse("")

  /**
   * Drops entries whose value JsonToString cannot render, joins the rest with spaces, and
   * attribute-encodes the whole string.
   */
  def extractStyle(filter: String => Boolean)(obj: JsonObject): String =
    safeAttr(
      obj.toList
        .filter { case (k, _) => filter(k) }
        .flatMap { case (k, v) => JsonToString(v).map(k -> _) }
        .map { case (k, v) => s"$k: $v;" }
        .mkString(" ")
    )

  def safeText(s: String): String =
    Encode.forHtmlContent(s)

  def safeHtml(s: String): String =
    Jsoup.clean(s, Safelist.relaxed)

  def safeAttr(s: String): String =
    Encode.forHtmlAttribute(s)

  def parentStyle: String => Boolean = "background-color".==
  def cellStyle: String => Boolean   = "background-color".!=

}
