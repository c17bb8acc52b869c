package ambience
package theme

final case class FilePath private(value: String) extends AnyVal
object FilePath {
  /**
   * Strips only one leading slash, so "//a" still becomes "/a".
   */
  def apply(value: String): FilePath = new FilePath(value.stripPrefix("/"))
}
