/*
 * Helpers the theme designer uses to serve files. They quote strings, pull the last segment or the
 * root segment from a slash-separated path, and look up a web-folder file by its path. They also
 * wrap in-memory bytes as an HTTP handler whose content type is derived from a filename.
 */
package ambience
package themes
package designer

import ambience.theme.*
import com.alvator.arch.{FileDataBytes, Path, SyncDataBytes}
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse}
import monix.eval.Task

object DesignerUtil:

  val invalidFileNameChars: List[Char] = List('/', '\n', '\r', '\t', '\f', '`', '?',
    '*', '\\', '<', '>', '|', '\"', ':')

  def quote(str: String): String = s""""$str""""

  def filename(path: FilePath): String =
    // For example, "css/site/main.css" gives "main.css", and a value with no slash is returned
    // whole.
    val idx = path.value.lastIndexOf('/')
    if(idx == -1) path.value
    else path.value.substring(idx + 1, path.value.length)

  def buildFileSource(infoList: List[FileInfo.WebFolder],
                      path: FilePath): Task[Either[String, SyncDataBytes]] = Task {
    // Uses the first entry whose path matches, and the file is opened from its filesystem path
    // only on success.
    infoList.find(_.path == path) match
      case None => Left(s"File not found in Web folder: $path")
      case Some(wfi) => Right(FileDataBytes(wfi.fsPath.toFile))
  }

  /**
   * The handler ignores the incoming request and always responds with the same bytes.
   */
  def fromBytes(filename: String, bytes: Array[Byte]): Handler = _ => {
    val mimeType = com.alvator.arch.MimeInfo.mimeType(Path(filename))
    val headers = Gravity.Headers(Gravity.Header.ContentType(mimeType.value))
    val dataBytes = com.alvator.arch.DataBytes(bytes)
    Task.now(GravityResponse(headers = headers, body = dataBytes))
  }

  def getRoot(path: String): String =
    // For example, "css/main.css" gives "css", a leading slash gives "", and a path with no slash
    // gives "/".
    if(path.contains("/")) path.takeWhile(_ != '/')
    else "/"

end DesignerUtil
