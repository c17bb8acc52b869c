/*
 * Normalizes theme file paths to start and end with a slash, extracts the directory part of a
 * path, and accepts a path only if it forms a valid URI without spaces and passes the file name
 * and FileHelper checks.
 */
package ambience
package themes
package designer

import java.net.URL

import ambience.theme.FilePath
import ambience.themes.designer.DesignerUtil._
import ambience.themes.designer.FileHelper.{keepFile, keepPath}
import scalaz.std.anyVal._
import scalaz.syntax.equal._

import scala.util.Try

object PathUtil {

  /**
   * The trailing slash is added before the leading one, so "css" becomes "/css/".
   */
  def fixPath(path: String): String = ensureLeading(ensureTrailing(path))

  private def ensureLeading(p: String): String =
    if (!p.startsWith("/")) s"/$p"
    else p

  private def ensureTrailing(p: String): String =
    if (!p.endsWith("/")) s"$p/"
    else p

  def noLeading(p: String): String =
    if (p.startsWith("/")) p.drop(1)
    else p

  def pathWithoutName(path: FilePath): Option[String] = {
    // For "a/b/c.css" the last slash is at index 3, giving "/a/b/"; a path with no slash gives
    // None.
    val idx = path.value.lastIndexOf('/')
    if (idx === -1) None
    else Some("/" + path.value.substring(0, idx + 1))
  }

  def validatePath(path: FilePath): Boolean = {
    val path2 = path.value.replace(" ", "")
    // the path must form a valid URI once spaces are removed
    val res = Try(new URL(s"http://localhost/$path2").toURI).toOption match {
      case None => false
      case _    => true
    }
    // A path that forms a URI is still rejected if its file name has any invalid character or
    // pathIllegal flags it.
    res && ! {
      filename(path).exists(invalidFileNameChars.contains) ||
      pathIllegal(path)
    }
  }

  def pathIllegal(path: FilePath): Boolean =
    // The path is illegal when either FileHelper check rejects the full path string.
    !keepPath(path.value) || !keepFile(path.value)
}
