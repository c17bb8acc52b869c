/*
 * Serves HTTP handlers that read and save theme file content as text, and leaves storage to
 * ThemeAPI. postContent either updates an existing file by id or adds a new file by path. The
 * getters return the stored bytes decoded as UTF-8. Each handler maps the Task's Option or Either
 * result into a not-found, bad-request or plain response.
 */
package ambience
package themes.designer

import ambience.gravity.GravityHelper.{formItems, seg1}
import module.UserDB.User
import theme.*

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity
import com.alvator.gravity.Gravity.Handler
import gravity.Gravity.{BadRequestResponse, BadRequestResponseT, NotFoundResponse}
import monix.eval.Task

object ThemeContentRoute extends LoggingHelper2:
  import com.alvator.gravity.Gravity.*
  import gravity.{GravityRequest, GravityResponse}

  // context
  lazy val clock    = Elixir.get[com.alvator.arch.Clock]
  lazy val themeAPI = Elixir.get[ThemeAPI]

  // logic
  def postContent(user: User): Handler = seg1: themeId =>

    formItems("content", "path"): (data, path) =>
      (request: GravityRequest) =>
        val optId = request.formParameter("id")
        log.info(s"parameters: id:$optId, path:$path, content length:${data.length}")
        // With an id in the form, the content overwrites that file, and the URL theme id and path
        // are ignored; without one, a new file is added at path under the URL theme.
        optId match
          case None     => saveContentByPath(   user, ThemeId(themeId.value), FilePath(path), data)
          case Some(id) => saveContentById(     user,          FileId(id),     data)

  def getContentFS(user: User): Handler = (request: GravityRequest) =>
    request.parameter("path") match
      case Some(path) => contentByPath(FilePath(path))
      // A missing path is rejected before any file lookup.
      case None       => BadRequestResponseT("Missing parameter `path`")

  def getContent(user: User): Handler = seg1: id =>
    (request: GravityRequest)    => contentById(FileId(id.value))

  // implementation
  def contentById(id: FileId): Task[GravityResponse] =
    themeAPI.contentBytesId(id) map:
      case None        => NotFoundResponse(s"Content not found $id")
      case Some(bytes) => GravityResponse.text(String(bytes, "UTF-8"))
  def contentByPath(path: FilePath): Task[GravityResponse] =
    DesignerUtil.buildFileSource(themeAPI.webFiles(), path) map:
      case Left(msg)    => BadRequestResponse(msg)
      case Right(bytes) => GravityResponse.text(String(bytes.bytes, UTF_8))

  def saveContentById(  user: User, id: FileId, content: String): Task[GravityResponse] =
    themeAPI.update(user, id, content.getBytes()) map:
      case Left (msg) => BadRequestResponse(msg)
      case Right(_)   => GravityResponse()

  def saveContentByPath(user: User, themeId: ThemeId, path: FilePath, content: String): Task[GravityResponse] =
    // Adds the bytes with inWebFolder set, passing the current clock time.
    themeAPI.add(user, themeId, path, content.getBytes(), inWebFolder = true, Some(clock.now)) map:
      case Left (msg) => BadRequestResponse(msg)
      case Right(_)   => GravityResponse()
