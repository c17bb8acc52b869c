/*
 * Gives an id string its own AnyVal type, distinct from Name.
 */
package ambience.cms

final case class PageId(value: String) extends AnyVal
