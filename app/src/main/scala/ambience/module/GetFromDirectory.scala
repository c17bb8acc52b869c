package ambience.module

import java.io.File
import java.nio.file.Files

import com.alvator.arch.{DataBytes, MimeInfo, Path}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.webserver.I18N.{Language, getAcceptLanguage}
import com.alvator.webserver.I18NFile
import monix.eval.Task

/** Serves the files below a directory, by the request's unmatched path. */
trait GetFromDirectory extends Handler

object GetFromDirectory {
  /**
   * Reads a file below `baseDir`, the most specific language variant that exists; nothing
   * outside `baseDir` is read.
   */
  class DefaultLoader(baseDir: File) {
    private val base = baseDir.getCanonicalFile

    def content(path: String, language: Language): Option[DataBytes] =
      I18NFile(path, language).iterator
        .map(name => new File(base, name).getCanonicalFile)
        .find(f => f.isFile && f.toPath.startsWith(base.toPath))
        .map(f => DataBytes(Files.readAllBytes(f.toPath)))
  }
}

/** GET of a file gives it with its content type; a missing file 404. */
class GetFromDirectoryImpl(baseDir: File) extends GetFromDirectory {
  val loader = new GetFromDirectory.DefaultLoader(baseDir)

  def apply(request: GravityRequest): Task[GravityResponse] = request.method match {
    case GET =>
      val path = request.unmatchedPath.toString
      loader.content(path, getAcceptLanguage(request)) match {
        case Some(bytes) =>
          val contentType = Header.ContentType(MimeInfo.mimeType(Path(path)).value)
          Task.now(GravityResponse(Status.OK, Headers(contentType), bytes))
        case None => NotFoundResponseT
      }
    case _ => MethodNotAllowedResponseT
  }
}
