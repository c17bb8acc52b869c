/*
 * Wraps one page item's raw JSON, reading its fields with fallback defaults when they are absent
 * or mistyped, and returns edited copies built through JsonLens instead of mutating the wrapped
 * value.
 */
package ambience
package cms

import io.circe._

import com.alvator.json.JsonLens

final case class PageItem(
  json: Json) {

  /**
   * This is -1 when index is missing, non-numeric or not a whole Int, and the same holds for
   * parent.
   */
  val index: Int =
    json.hcursor.downField("index").focus.flatMap(_.asNumber).flatMap(_.toInt).getOrElse(-1)

  val parent: Int =
    json.hcursor.downField("parent").focus.flatMap(_.asNumber).flatMap(_.toInt).getOrElse(-1)

  val itemType: String =
    json.hcursor.downField("itemType").focus.flatMap(_.asString).getOrElse("")

  lazy val id: String =
    json.hcursor.downField("id").focus.flatMap(_.asString).getOrElse("")

  lazy val label: String =
    json.hcursor.downField("label").focus.flatMap(_.asString).getOrElse("")

  /**
   * Missing or non-boolean visible counts as shown, while disabled defaults to false.
   */
  lazy val visible: Boolean =
    PageItem.Visible.getOption(json).getOrElse(true)

  lazy val disabled: Boolean =
    PageItem.Disabled.getOption(json).getOrElse(false)

  // a parent or index of zero is left unchanged
  def bumpIndex(bump: Int): PageItem = {
    // For example, bump 3 turns parent 2 and index 5 into 5 and 8.
    val j1 =
      if (parent == 0) json
      else JsonLens.root.parent.int.replace(parent + bump)(json)

    val j2 =
      if (index == 0) j1
      else JsonLens.root.index.int.replace(index + bump)(j1)

    PageItem(j2)
  }

  def setParent(p: Int): PageItem =
    PageItem{
      JsonLens.root.parent.int.replace(p)(json)
    }
}

object PageItem {
  val Visible  = JsonLens.root.visible.boolean
  val Disabled = JsonLens.root.disabled.boolean

  def fromJson(json: Json): Option[PageItem] = {
    // Rejects JSON whose itemType is absent, non-string or empty.
    val pi = PageItem(json)
    if (pi.itemType != "") Some(pi) else None
  }
}
