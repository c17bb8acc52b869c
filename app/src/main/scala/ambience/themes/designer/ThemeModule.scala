/*
 * Serves the theme designer over HTTP: HTML pages and JavaScript launchers for the theme frame,
 * editor and image preview, plus file upload, download, directory listing, path validation, and
 * content and data routes. Each route wraps its handler in withModUser under the module id, so
 * handlers receive a User, and the whole list is turned into one Handler by
 * GravitySystem.fromRoutes. Launcher handlers fill a Template from a lookup that tries
 * handler-specific extras first and then RouteHelper.lookup. File operations go through ThemeAPI,
 * whose results come back as Tasks mapped into responses.
 */
package ambience
package themes.designer

import java.io.File
import java.net.URLDecoder

import scala.language.postfixOps

import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader}
import com.alvator.webserver.I18N.getAcceptLanguage
import com.alvator.gravity._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.arch.Path

import monix.eval.Task
import ambience.gravity._
import ambience.framework._
import ambience.module._
import ambience.module.UserDB.User

import ambience.theme._

import ambience.module.RouteHelper._

import ThemeModule._

/**
 * projectConfig supplies the web root for the code loader, and clock stamps every upload passed to
 * ThemeAPI.add.
 */
class ThemeModule(val projectConfig: ProjectConfig, val clock: Clock)
    extends Module with LoggingHelper2 {
  import GravityHelper._

  val id = "theme"

  val name = "Theme"

  val url = ""

  /**
   * Resolved through Elixir.get on first access rather than when the module is constructed.
   */
  lazy val themeAPI: ThemeAPI = Elixir.get[ThemeAPI]

  /**
   * The code loader serves the compiled client script from under the project's web root.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-theme-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = {
    import ThemeContentRoute._
    import ThemeDataRoute._

    List(
      GravityRoute.path(GET, "*/index.html",       withModUser(id, buildIndexHtml)),

      codeLoader.route,
      GravityRoute.pathOnly(GET, "*/elx-index-launcher.js", withModUser(id, indexLauncher(Logic))),

      GravityRoute.path(POST, "file/*",            withModUser(id, postFileSeg)),

      GravityRoute.pathPrefix(GET, "download-fs",  withModUser(id, getDownloadFS)),
      GravityRoute.path(GET, "download/*",         withModUser(id, getDownloadSeg)),
      GravityRoute.path(GET, "path-list/*",        withModUser(id, getPathListSeg)),
      GravityRoute.path(POST, "path-validate/*",   withModUser(id, postPathValidateSeg)),

      GravityRoute.pathPrefix(POST, "content",     withModUser(id, postContent)),
      GravityRoute.path(GET, "content-fs",         withModUser(id, getContentFS)),
      GravityRoute.pathPrefix(GET, "content",      withModUser(id, getContent)),

      GravityRoute.pathPrefix(GET, "data",         withModUser(id, getData)),
      GravityRoute.pathPrefix(GET, "data-delete",  withModUser(id, getDataDelete)),
      GravityRoute.pathPrefix(GET, "data-undelete",withModUser(id, getDataUndelete)),
      GravityRoute.pathPrefix(GET, "data-reset",   withModUser(id, getDataReset)),
      GravityRoute.pathPrefix(GET, "data-unreset", withModUser(id, getDataUnreset)),
      GravityRoute.pathPrefix(POST, "data-reset",  withModUser(id, postResetByIds)),
      GravityRoute.pathPrefix(POST, "data-download", withModUser(id, postDownloadByIds)),
      GravityRoute.pathPrefix(GET, "data-reset-all", withModUser(id, getDataResetAll)),

      GravityRoute.path("image-preview/*/index.html", withModUser(id, imagePreviewHtml)),
      GravityRoute.pathOnly(GET, "image-preview/*/elx-launcher.js", withModUser(id, launcher(TPLogic))),

      GravityRoute.path("theme-edit/*/index.html", withModUser(id, themeEditHtml)),
      GravityRoute.pathOnly(GET, "theme-edit/*/elx-launcher.js", withModUser(id, launcher(TELogic))))
  }

  /**
   * Uses the single path segment as the theme id, reduced by safeId to letters, digits and
   * hyphens, and hands it to the shared index builder as the "path" extra.
   */
  def buildIndexHtml(user: User): Handler = seg1 { themeId => request =>
    val extras = Map("path" -> safeId(themeId.value))
    RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
  }

  def themeEditHtml(user: User): Handler = lookup(codeLoader, user) { lookup =>
    buildThemeHtml("theme/_editor.html")(lookup)
  }

  def imagePreviewHtml(user: User): Handler = lookup(codeLoader, user) { lookup =>
    buildThemeHtml("theme/_preview.html")(lookup)
  }

  /**
   * The sanitized "path" map is consulted before the code loader lookup, so it wins on a clashing
   * key. Accept-Language picks the localized page, and a template that cannot be built gives
   * NotFoundResponse.
   */
  def buildThemeHtml(htmlPath: String)(lookup: PartialFunction[String, String]): Handler = path { idMap => request =>
    Task {
      webReply
        .buildHtml(htmlPath, getAcceptLanguage(request), idMap orElse lookup)
        .map(html => HtmlResponseBuilder(html))
        .getOrElse(NotFoundResponse())
    }
  }
  /**
   * Binds the segment value under "path", filtered by safeId.
   */
  def path(fn: PartialFunction[String, String] => Handler): Handler = seg1 { segment =>
    fn(Map("path" -> safeId(segment.value)))
  }

  /**
   * Answers ForbiddenResponse when ThemeAPI finds no theme name for this user and id. Otherwise
   * the name goes through jsString because Logic puts it inside a JavaScript string literal.
   */
  def indexLauncher(template: Template)(user: User): Handler = seg1 { themeId => request =>
    themeAPI.findThemeName(user, ThemeId(themeId.value)) map {
      case Some(themeName) =>
        val extras = Map("themeId" -> safeId(themeId.value), "themeName" -> jsString(themeName.value))
        val lookup = extras orElse RouteHelper.lookup(codeLoader, user)(request)
        GravityResponse javascript template.substitute(lookup.lift)

      case None =>
        ForbiddenResponse

    }
  }

  /**
   * Uses jsString rather than safeId for the segment, so dots, underscores and spaces in a file
   * path survive into the script.
   */
  def launcher(template: Template)(user: User): Handler = seg1 { path => request =>
    val lookup = Map("path" -> jsString(path.value)) orElse RouteHelper.lookup(codeLoader, user)(request)
    Task.now(GravityResponse javascript template.substitute(lookup.lift))
  }

  /**
   * Checks name, then path, then file, and answers a bad request for the first one missing. Each
   * flag counts as true whenever its form field is present, whatever its value. The target is the
   * fixed path joined to the name with a leading slash removed, so "/img/" and "a.png" give
   * "img/a.png".
   */
  def postFileSeg(user: User): Handler = seg1 { themeId => request =>
    request formParameter "name" match {
      case Some(name) =>
        request formParameter "path" match {
          case Some(p) =>
            val overwrite   = (request formParameter "overwrite" isDefined)
            val inWebFolder = (request formParameter "inWebFolder" isDefined)
            val replace     = (request formParameter "replace" isDefined)
            val path = PathUtil fixPath p
            log info s"parameters = name:$name, path:$path, overwrite:$overwrite, replace:$replace"
            request.formItems get "file" match {
              case Some(file: FileUploadItem) =>
                val id = ThemeId(themeId.value)
                val fp = FilePath((path + name) stripPrefix "/")
                upload(user, id, fp, file.data, inWebFolder, overwrite, replace)
              case _ =>
                BadRequestResponseT("Missing field 'file'")
            }
          case None =>
            BadRequestResponseT("Missing field 'path'")
        }
      case None =>
        BadRequestResponseT("Missing field 'name'")
    }
  }

  /**
   * The file is chosen by the URL-decoded "p" query parameter, and an absent "p" decodes to an
   * empty path. The MIME type, however, comes from the unmatched request path. The file is shown
   * inline only when "inline" is exactly "true"; otherwise it is sent as an attachment.
   */
  def getDownloadFS(user: User): Handler = request => {
    val path = request.unmatchedPath.toString
    val inline = (request parameter "inline" contains "true")
    val fp = FilePath(URLDecoder.decode(request.parameter("p").getOrElse(""), "UTF-8"))
    DesignerUtil.buildFileSource(themeAPI.webFiles(), fp) map {
      case Left(msg) =>
        NotFoundResponse(msg)
      case Right(source) =>
        val name = DesignerUtil filename fp
        val cdType =
          if (inline) ContentDisposition inline name
          else ContentDisposition attachment name
        val headers = Headers(cdType, Header.ContentType(MimeInfo mimeType Path(path) value))
        GravityResponse(headers = headers, body = source)
    }
  }

  /**
   * Looks the file up by its id rather than by path and sends its stored bytes, naming and typing
   * the response from the stored path.
   */
  def getDownloadSeg(user: User): Handler = seg1 { id => request =>
    val inline = (request parameter "inline" contains "true")
    themeAPI.fileInfo(FileId(id.value)) map {
      case None =>
        NotFoundResponse("Content not found " + id)
      case Some(fi) =>
        val name = DesignerUtil filename fi.path
        val cdType =
          if (inline) ContentDisposition inline name
          else ContentDisposition attachment name
        val headers = Headers(cdType, Header.ContentType(MimeInfo mimeType Path(fi.path) value))
        val bytes = DataBytes(fi.bytes)
        GravityResponse(headers = headers, body = bytes)
    }
  }

  /**
   * Sorts the theme's files by path and keeps only the directory part of each; entries that give
   * none are dropped. Duplicates are removed with first-seen order kept, and each entry is quoted
   * into a JSON array of strings.
   */
  def getPathListSeg(user: User): Handler = seg1 { themeId => request =>
    themeAPI.fileList(ThemeId(themeId.value)) map {
      case Left(msg) =>
        NotFoundResponse(msg)
      case Right(list) =>
        val jsonStr = list.sortBy (_.path)
          .flatMap(fi => PathUtil pathWithoutName fi.path)
          .distinct
          .map(DesignerUtil quote _)
          .mkString("[", ",", "]")
        GravityResponse json jsonStr
    }
  }
  /**
   * The request body is the path to check, with the leading part stripped by PathUtil.noLeading
   * before validation.
   */
  def postPathValidateSeg(user: User): Handler = seg1 { themeId =>
    withTextBody { path => request =>
      doValidatePath(ThemeId(themeId.value), FilePath(PathUtil noLeading path))
    }
  }

  /**
   * Answers with plain text: "Invalid" when the path fails validation, "Exists" when the theme's
   * collection files or the web files already hold that path, and "Ok" otherwise.
   */
  private def doValidatePath(themeId: ThemeId, fPath: FilePath): Task[GravityResponse] = {
    val res =
      if (!PathUtil.validatePath(fPath)) Task.now("Invalid")
      else {
        val t1 = themeAPI.colFiles(themeId) map (_.exists(_.path == fPath))
        // Task.now is strict, so webFiles() runs right here while the Task is built, not when the
        // parallel zip runs.
        val t2 = Task.now(themeAPI.webFiles()) map (_.exists(_.path == fPath))

        // Both lookups run in parallel, and any true result from either one means "Exists".
        Task.parZip2(t1, t2) map {
          case (false, false) => "Ok"
          case (_, _) => "Exists"
        }
      }
    res map GravityResponse.text
  }

  /**
   * With overwrite set, the existing file is deleted first and the add always runs with replace
   * forced to true. A failing delete fails the whole Task, so the add is skipped.
   */
  private def upload(user: User, themeId: ThemeId, path: FilePath, file: SyncDataBytes, inWebFolder: Boolean, 
      overwrite: Boolean, replace: Boolean): Task[GravityResponse] = {
    if (overwrite)
      for {
        _      <- themeAPI.deleteByPath(user, themeId, path)
        result <- handleUpload(user, themeId, path, file, inWebFolder, replace = true)
      } yield result
    else handleUpload(user, themeId, path, file, inWebFolder, replace)
  }

  private def handleUpload(user: User, themeId: ThemeId, path: FilePath, file: SyncDataBytes, inWebFolder: Boolean, 
    replace: Boolean): Task[GravityResponse] = {
    // A Left from ThemeAPI becomes a bad request carrying its message, and a Right becomes an
    // empty success response.
    themeAPI.add(user, themeId, path, file.bytes, inWebFolder, Some(clock.now))
      .map {
        case Left(msg)  => BadRequestResponse(msg)
        case Right(_)   => GravityResponse()
      }
  }

  /**
   * Keeps only letters, digits and hyphens, so "ab_c/1" becomes "abc1" and a value with none of
   * them becomes empty.
   */
  private def safeId(s: String): String = s filter (ch => ch.isLetterOrDigit || ch == '-')

  private def jsString(s: String): String = s flatMap { ch =>
    if (ch.isLetterOrDigit || ch == '-' || ch == '_' || ch == '.' || ch == ' ') ch.toString
    else "\\" + "u%04x".format(ch.toInt)
  }
}

/**
 * The ${...} placeholders are filled by Template.substitute. themeId, themeName and path come from
 * the handler extras, and any other placeholder must be resolved by RouteHelper.lookup.
 */
object ThemeModule {
  val Logic =
    Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,theme};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new ThemeFrame("${themeId}", "${themeName}"); } );
      |""".stripMargin)

  val TELogic =
    Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,theme};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new EditorFrame("${path}"); } );
      |""".stripMargin)

  val TPLogic =
    Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,theme};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new ImagePreviewFrame("${path}"); } );
      |""".stripMargin)

}
