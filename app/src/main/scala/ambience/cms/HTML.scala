/*
 * Holds markup as a plain String, and building one does not validate or escape the content.
 */
package ambience.cms

final case class HTML(content: String)
