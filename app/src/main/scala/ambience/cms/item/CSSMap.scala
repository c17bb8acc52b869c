/*
 * Pairs a page item id with the CSS property map built for it.
 */
package ambience.cms.item

import scala.collection.immutable.Map

final case class CSSMap(itemId: String, map: Map[String, String])
