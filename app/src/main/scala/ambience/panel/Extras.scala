/*
 * Defines the CopyableLink panel item type and a builder that turns a label and string value into
 * such an item.
 */
package ambience.panel

import ambience.panel.Panel.{Item, ItemType}
import io.circe.Json

object Extras {

  val CopyableLink: ItemType = ItemType("CopyableLink")

  final case class CopyableLinkSetup(value: String)

  def copyableLink(label: String, value: String): Item =
    // The payload is a one-field JSON object, so value "abc" becomes {"value": "abc"}.
    Item(CopyableLink, "", label, Json.obj("value" -> Json.fromString(value)))

}
