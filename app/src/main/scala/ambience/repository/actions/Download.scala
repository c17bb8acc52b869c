/*
 * Serves a repository file as an attachment download. apply decodes the JSON body into Info,
 * auditRun wraps run and records an audit entry whose success flag is whether the reply status is
 * OK, and run resolves metadata and checks read access before loadResult builds the response. A
 * missing path, a non-file entry and an unreadable file all give the same not-found reply.
 */
package ambience
package repository
package actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import com.alvator.api.AuditAPI
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2, MimeInfo, Path}
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task

object Download extends LoggingHelper2 {
  final case class Info(path: String)

  lazy val panel: Panel = Panel(Nil)

  def apply(user: User, json: Json): Task[GravityResponse] =
    json.as[Info] match {
      case Right(info) => auditRun(user, info)
      // A body that does not decode is logged and answered with bad request, and no audit entry is
      // written.
      case Left(err)   =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Gravity.BadRequestResponseT
    }

  def auditRun(user: User, info: Info): Task[GravityResponse] =
    run(user, info).map { reply =>
      ActionHelper.audit(user, AuditAPI.Action(reply.status == Gravity.Status.OK, info.path, "download", None))
      reply
    }

  def run(user: User, info: Info): Task[GravityResponse] =
    for {
      checker     <- Task.now(AccessChecker(user))
      optMetadata <- Metadata(Path(info.path))
      result      <- optMetadata match {
        // Folders and any other metadata kind fall to the catch-all case below.
        case Some(metadata: Metadata.File) =>
          checker.canRead(metadata.path).flatMap { ok =>
            // A denied read returns not found, the same as a missing file.
            if (ok) loadResult(metadata) else Gravity.NotFoundResponseT
          }

        case _ => Gravity.NotFoundResponseT
      }
    } yield result

  def loadResult(metadata: Metadata.File): Task[GravityResponse] = {
    val mimeType           = MimeInfo.mimeType(metadata.path)
    val chunkDB            = Elixir.get[RepositoryChunks]
    val contentType        = ContentType(mimeType.value)
    // The attachment filename is taken from the stored metadata path, not from the requested path
    // string.
    val contentDisposition = ContentDisposition.attachment(metadata.path.name)
    val headers            = Headers(contentType, contentDisposition)
    // The body joins the chunks read for this file's chunk ids.
    val bytes              = DataBytes(chunkDB.read(metadata.chunkIds).map(_.bytes))
    Task.now(GravityResponse(headers = headers, body = bytes))
  }
}
