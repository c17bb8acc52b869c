/*
 * Serves files from a base directory for GET requests. The unmatched rest of the request path is
 * loaded using the caller's Accept-Language and returned with a content type derived from that
 * path plus a Cache-Control max-age header. Missing content gives a not-found response, and other
 * methods get method-not-allowed.
 */
package ambience
package cms
package management

import module.GetFromDirectory

import com.alvator.arch.{LoggingHelper2, MimeInfo, Path}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import com.alvator.webserver.I18N.getAcceptLanguage

import monix.eval.Task

import java.time.Duration

import Gravity._

class CMSGetFromDirectory(
  baseDir:  java.io.File,
  maxAge:   Duration)
extends GetFromDirectory
with    LoggingHelper2
{
  val defaultLoader = new GetFromDirectory.DefaultLoader(baseDir)
  /**
   * toSeconds truncates, so a maxAge of 90.5 seconds yields max-age=90.
   */
  val cache         = Header("Cache-Control", "max-age=" + maxAge.toSeconds)

  def apply(request: GravityRequest): Task[GravityResponse] = request.method match {
    case GET =>
      val path = request.unmatchedPath.toString

      defaultLoader.content(path, getAcceptLanguage(request)) match {
        case Some(bytes) =>
          val contentType = Header.ContentType(MimeInfo.mimeType(Path(path)).value)
          val headers     = Headers(contentType) + cache

          Task.now(GravityResponse(Status.OK, headers, bytes))

        case None =>
          NotFoundResponseT
      }

    case _ => MethodNotAllowedResponseT
  }
}

// EOF
