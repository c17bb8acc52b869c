/*
 * Immutable group record pairing an id, a name and a URL prefix with its pages, which it keeps in
 * List order.
 */
package ambience.cms

final case class Group(id: String, name: String, urlPrefix: String, pages: List[Page])
