/*
 * Value-class id that implicitly converts to its String wherever one is expected.
 */
package ambience.theme

import scala.language.implicitConversions

final case class FileId(value: String) extends AnyVal
object FileId {
  implicit def fileIdToString(id: FileId): String = id.value
}
