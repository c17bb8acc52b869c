/*
 * Describes a link as a type tag, a value and an optional site name.
 */
package ambience
package cms

final case class Href(`type`: String, value: String, siteName: Option[String] = None)

object Href {
  val External = "external"
  val Page = "page"
}
