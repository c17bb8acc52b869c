/*
 * Serves the HTTP handlers for a theme's files: listing, delete and undelete, reset and unreset of
 * one file or a whole theme, reset by ids, and download of chosen files. Path handlers take their
 * ids from one or two URL segments via GravityHelper, and body handlers take them from decoded
 * JSON. Most handlers pass a ThemeAPI result to ThemeHelper.toResponse with an error label.
 * Download looks up the theme name first, then hands the ids and paths to DownloadHelper.run.
 */
package ambience.themes.designer

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import ambience.theme._
import com.alvator.arch.{Elixir, FileDataBytes, LoggingHelper2, MimeInfo, Path}
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity._
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object ThemeDataRoute extends LoggingHelper2 {

  /**
   * Lazy, so Elixir.get runs on the first handler call rather than when the object initializes.
   */
  lazy val themeAPI: ThemeAPI = Elixir.get[ThemeAPI]

  import ThemeHelper.{fileList, toResponse}

  def getData(user: User): Handler = GravityHelper.seg1 { themeId => _ =>
    fileList(ThemeId(themeId.value))
  }

  def getDataDelete(user: User): Handler = GravityHelper.seg1 { id => _ =>
    toResponse("delete failed", themeAPI.deleteById(user, FileId(id.value)))
  }

  def getDataUndelete(user: User): Handler = GravityHelper.seg1 { id => _ =>
    toResponse("Undelete failed", themeAPI.undeleteById(user, FileId(id.value)))
  }

  def getDataReset(user: User): Handler = GravityHelper.seg2 { (themeId, id) => _ =>
    toResponse("reset failed", themeAPI.reset(user, ThemeId(themeId.value), FileId(id.value)))
  }

  /**
   * A body that doesn't decode as ResetByIdsRequest gets a bad-request response with the decoder's
   * message, and nothing is reset.
   */
  def postResetByIds(user: User): Handler = GravityHelper.withJsonBody { (json: Json) => _ =>
    json.as[ResetByIdsRequest] match {
      case Left(err) =>
        Gravity.BadRequestResponseT(err.getMessage)
      case Right(req)  =>
        val tryReq = WebDB.resetByIds(req.ids.map(FileId(_)))
        toResponse("reset by ids failed", tryReq)
    }
  }

  def postDownloadByIds(user: User): Handler = GravityHelper.withJsonBody { (json: Json) => _ =>
    json.as[DownloadByIdsRequest] match {
      case Left(err)  =>
        Gravity.BadRequestResponseT(err.getMessage)
      case Right(req)  =>
        doDownloadByIds(user, req)
    }
  }

  import DownloadHelper.{DownloadFileInfo, run}

  def doDownloadByIds(user: User, req: DownloadByIdsRequest): Task[GravityResponse] = {
    val themeId = ThemeId(req.themeId)
    log.debug("request:"+req)
    // entries are prefixed with "id=" for collection ids, otherwise "path=" for web file paths
    val (ids, paths) = req.ids.partitionMap {
      // String.replace strips every occurrence of the prefix, not only the leading one. For
      // example, "id=abc" becomes BsonString "abc", and any entry not starting with "id=",
      // prefixed or not, becomes a FilePath.
      case x if x.startsWith("id=") =>
        Left(BsonString(x.replace("id=","")))
      case x =>
        Right(FilePath(x.replace("path=","")))
    }
    // A Left from the download step becomes a 400 with its message. A Right streams the file at
    // info.path as "<themeName>.theme.files.zip", with its MIME type taken from that path.
    def doDownloadResponse(either: Either[String, DownloadFileInfo]): GravityResponse = {
      either match {
        case Left(msg)  =>
          Gravity.BadRequestResponse(msg)
        case Right(info)  =>
          val source = FileDataBytes(info.path.toFile())
          val cdType = ContentDisposition.attachment(s"${info.themeName.value}.theme.files.zip")
          val contentType = Gravity.Header.ContentType(MimeInfo.mimeType(Path(info.path.toString)).value)
          val headers = Gravity.Headers(cdType, contentType)
          GravityResponse(headers = headers, body = source)
      }
    }
    // An unknown theme name ends the request with a bad request before any download work starts.
    themeAPI.findThemeName(user, themeId).flatMap {
      case Some(themeName) =>
       run(themeId, themeName, ids, paths).map(doDownloadResponse)
      case None =>
        Gravity.BadRequestResponseT(s"theme name not found for themeId:$themeId")
    }
  }
  def getDataUnreset(user: User): Handler = GravityHelper.seg2 { (themeId, id) => _ =>
    toResponse("unreset failed", themeAPI.unreset(user, ThemeId(themeId.value), FileId(id.value)))
  }

  /**
   * Resets all of the theme's files in one call.
   */
  def getDataResetAll(user: User): Handler = GravityHelper.seg1 { themeId => _ =>
    toResponse("resetAll failed", themeAPI.resetAll(user, ThemeId(themeId.value)))
  }

}
