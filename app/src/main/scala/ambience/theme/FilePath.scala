/*
 * Wraps a path string without its leading slash, converts implicitly back to String, and sorts by
 * text.
 */
package ambience
package theme

import scala.language.implicitConversions

final case class FilePath private(value: String) extends AnyVal
object FilePath {
  /**
   * Only one leading slash is removed: "//a" becomes "/a".
   */
  def apply(value: String): FilePath = new FilePath(value.stripPrefix("/"))

  implicit def filePathToString(path: FilePath): String = path.value
  implicit val ordering: Ordering[FilePath] = Ordering.by(_.value)
}
