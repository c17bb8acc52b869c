/*
 * Serves a theme-management web module: it registers a shared theme API and cache supplier when
 * constructed, then exposes HTTP routes whose handlers all receive the module user from
 * RouteHelper.withModUser. Handlers hand document storage to ThemeManager, zip unpacking to
 * UploadHelper and download packaging to DownloadHelper. Multi-step operations chain Task[Either]
 * results through EitherT, so the first Left stops the chain and becomes a bad-request reply.
 * Adding saves blank or copied theme JSON and, when copying, then copies web files and reloads the
 * cache. Uploading can first delete a same-named theme, then saves a blank theme and unpacks the
 * zip into its id.
 */
package ambience.themes.management

import java.io.File
import ambience.api.ThemeAPI
import ambience.module.{Module, ProjectConfig, RouteHelper}
import ambience.module.UserDB.User
import ambience.theme.{ThemeId, ThemeName}
import ambience.themes.designer
import ambience.themes.designer.ThemeCache
import cats.data.EitherT
import io.circe.Json
import com.alvator.api.AuditAPI.{Component, AuditAppender}
import com.alvator.codex.CodexDB
import com.alvator.arch.{DataBytes, Elixir, LogMessage, LoggingHelper2, SyncDataBytes}
import ambience.gravity.GravityHelper._
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, WebReply}
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import monix.eval.Task
import org.bson.{BsonBoolean, BsonString}

class ThemesModule(val projectConfig: ProjectConfig, val auditAppender: AuditAppender, val webReply: WebReply) extends Module with LoggingHelper2 {
  import ThemesModule._

  val id: String = "themes"

  val name: String = "Themes"

  val url: String = s"$id/index.html"

  // Runs on every construction; themeAPI is the companion's lazy instance, so each module instance
  // registers the same object.
  Elixir.registerInstance[ThemeAPI](themeAPI)
  webReply.addSupplier(ThemeCache)

  /**
   * Lazy, so the manager and upload helper are only built when a handler first needs them.
   */
  lazy val themeManager = new ThemeManager()

  lazy val uploadHelper = new UploadHelper(projectConfig)

  /**
   * Points the code loader at the compiled client script under the project's web root.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript = "js/elx-theme-client-fastopt.js"

    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * Each entry except codeLoader.route is wrapped in withModUser with this module's id, so
   * handlers below always get a resolved User.
   */
  lazy val routes: List[GravityRoute] =
    List(
      GravityRoute.path(GET, "index.html", RouteHelper.withModUser(id, buildIndexHtml)),
      GravityRoute.pathOnly(GET, "elx-launcher.js", RouteHelper.withModUser(id, indexLauncher(Logic))),
      GravityRoute.path(GET, "data/*", RouteHelper.withModUser(id, getDataSeg)),
      GravityRoute.path(POST, "activate/*", RouteHelper.withModUser(id, postActivateSeg)),
      GravityRoute.path(GET, "download/*", RouteHelper.withModUser(id, getDownloadSeg)),
      GravityRoute.path(GET, "reload-cache", RouteHelper.withModUser(id, getReloadCache)),
      GravityRoute.path(POST, "add", RouteHelper.withModUser(id, postAdd)),
      GravityRoute.path(POST, "upload", RouteHelper.withModUser(id, postUpload)),
      GravityRoute.pathOnly(POST, "set-enabled", RouteHelper.withModUser(id, ThemeSetEnabled(_))),
      codeLoader.route,
      GravityRoute.path(GET, "data", RouteHelper.withModUser(id, all)),
      GravityRoute.path(POST, "data", RouteHelper.withModUser(id, save)),
      GravityRoute.pathPrefix(POST, "data-delete", RouteHelper.withModUser(id, delete)),
      GravityRoute.pathPrefix(POST, "data-undelete", RouteHelper.withModUser(id, undelete))
    )

  def buildIndexHtml(user: User): Handler =
    request => RouteHelper.buildIndexHtml(codeLoader, id, Map.empty, user)(request)

  /**
   * Keys in extras are tried before RouteHelper.lookup because of orElse, and lift makes unknown
   * keys yield None for the template instead of throwing.
   */
  def indexLauncher(template: Template)(user: User): Handler = request => {
    val extras = Map(
      "themeEnabled" -> designer.ThemeAPI.ThemeEnabled.toString
    )
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task(GravityResponse.javascript(template.substitute(lookup.lift)))
  }

  def getDataSeg(user: User): Handler =
    seg1 { uuid => _ =>
      themeManager.get(uuid.value).map {
        case Some(json) => GravityResponse.json(json)
        case None       => NotFoundResponse()
      }
    }

  def postActivateSeg(user: User): Handler =
    seg1 { uuid => request =>
      // Any value other than exactly "true" deactivates; only a missing parameter is rejected.
      request.parameter("active").map(_ == "true") match {
        case Some(active) =>
          themeManager.activate(user, uuid.value, active).map {
            case Left(msg) => BadRequestResponse(msg.msg)
            case Right(_) =>
              log.info(s"active set to $active for id $uuid")
              GravityResponse()
          }
        case None => BadRequestResponseT("Missing parameter 'active'")
      }
    }

  def postAdd(user: User): Handler =
    // Both "name" and "copyFrom" must be JSON strings; an empty copyFrom is allowed and means a
    // blank theme, but an absent one gives 400.
    withJsonBody { json => _ =>
      val params = for {
        name     <- getName(json)
        copyFrom <- getThemeId(json, "copyFrom")
      } yield (name, copyFrom)

      params match {
        case Some((name, copyFrom)) => doAdd(user, name, copyFrom)
        case None =>
          log.warn(s"Unable to add - bad json: ${json.noSpaces}")
          BadRequestResponseT()
      }
    }

  def postUpload(user: User): Handler =
    request =>
      request.formParameter("name") match {
        case Some(name) =>
          // Overwrite is on only for the literal "true"; absent or any other value means false.
          val isOverwrite = request.formParameter("overwrite").getOrElse("false") == "true"
          log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$isOverwrite")
          request.formItems.get("file") match {
            // The field must be a file upload item; a plain form value under "file" is treated as
            // missing.
            case Some(zipFile: FileUploadItem) =>
              val themeName = ThemeName(name)
              upload(user, zipFile.data, themeName, isOverwrite).map {
                case Left(msg) => BadRequestResponse(msg)
                case Right(_)  => GravityResponse()
              }
            case _ => BadRequestResponseT("Missing field 'file'")
          }

        case None =>
          BadRequestResponseT("Missing field 'name'")
      }

  def getDownloadSeg(user: User): Handler = seg1 { themeId => _ =>
    buildSource(user, ThemeId(themeId.value)).map {
      case Left(msg) =>
        BadRequestResponse(msg)

      case Right((themeName, source)) =>
        // A theme named "Dark" downloads as "Dark.theme.zip".
        val cdType  = GravityResponse.ContentDisposition.attachment(themeName.value + ".theme.zip")
        val headers = Headers(cdType)
        GravityResponse(headers = headers, body = source)
    }
  }

  def getReloadCache(user: User): Handler = _ =>
    themeAPI.loadCache().map {
      case Left(msg) => BadRequestResponse(msg)
      case Right(_)  => GravityResponse()
    }

  def doAdd(user: User, name: ThemeName, copyFrom: ThemeId): Task[GravityResponse] = {
    // Copying web files is requested only when copyFrom has non-whitespace content.
    val isCopy = copyFrom.value.trim.nonEmpty
    (for {
      // Order matters: the theme must be saved first so its new id exists as the target of the
      // web-file copy.
      themeJson <- EitherT(prepareNewTheme(user, name, copyFrom))
      pair <- EitherT(
                themeManager
                  .save(user, themeJson)
                  .onErrorHandle(ex => Left(LogMessage.ErrorEx(ex.getMessage, ex)))
                  .map {
                    case Right(json) =>
                      // The new id is read back from the saved JSON; if absent the copy target
                      // becomes an empty ThemeId.
                      val newId = DocManager.IdLens.getOption(json).map(ThemeId(_)).getOrElse(ThemeId(""))
                      Right((newId, json))
                    case Left(msg) => Left(msg)
                  }
              )
      _ <- EitherT(doCopyWeb(isCopy, copyFrom, pair._1))
    } yield pair._2).value.map {
      case Left(msg)   => BadRequestResponse(msg.msg)
      case Right(json) => GravityResponse.json(json)
    }
  }

  def doCopyWeb(isCopy: Boolean, copyFrom: ThemeId, to: ThemeId): Task[Either[LogMessage, Unit]] = {
    log.info(s"doCopyWeb $isCopy")
    // Nothing to copy, so succeed immediately.
    if (!isCopy) Task.unit.map(_ => Right(()))
    else {
      log.info(s"Copying Web files from $copyFrom to $to")
      themeManager
        .copyWebFiles(copyFrom, to)
        .flatMap(_ => themeAPI.loadCache())
        .map {
          case Left(msg) => Left(LogMessage.Error(msg))
          case Right(_)  => Right(())
        }
        .onErrorHandle(ex => Left(LogMessage.ErrorEx(ex.getMessage, ex)))
    }
  }

  def prepareNewTheme(user: User, name: ThemeName, copyFrom: ThemeId): Task[Either[LogMessage, Json]] =
    // With no source id a blank theme is built; an unknown source id also falls back to blank with
    // a warning instead of failing.
    if (copyFrom.value.isEmpty) Task.now(Right(ManagementUtil.blankTheme(user, name)))
    else {
      themeManager
        .get(copyFrom.value)
        .map { reply =>
          Right(
            reply
              .map(ManagementUtil.copy(user, name))
              .getOrElse {
                log.warn(s"Can't locate theme $copyFrom, using blank")
                ManagementUtil.blankTheme(user, name)
              }
          )
        }
        .onErrorHandle(ex => Left(LogMessage.ErrorEx(ex.getMessage, ex)))
    }

  /**
   * Steps run in order: optional delete, save a blank theme to obtain an id, then unpack the zip
   * into that id; a Left at any step skips the rest.
   */
  def upload(
      user: User,
      zipFile: SyncDataBytes,
      themeName: ThemeName,
      overwrite: Boolean
  ): Task[Either[String, Unit]] =
    (for {
      _       <- EitherT(overwriteTheme(overwrite, user, themeName))
      themeId <- EitherT(buildNewTheme(user, themeName))
      _       <- EitherT(uploadHelper.run(zipFile, themeId))
    } yield ()).value

  def overwriteTheme(
      overwrite: Boolean,
      user: User,
      themeName: ThemeName
  ): Task[Either[String, Unit]] =
    // Without overwrite, existing themes are left untouched.
    if (!overwrite) Task.now(Right(()))
    else
      (for {
        delInfoOpt <- EitherT(deleteTheme(user, themeName))
        _          <- EitherT(handleDeleteTheme(user, delInfoOpt))
      } yield ()).value

  /**
   * Yields Some((id, active)) only when the deleted document is non-null and has both a string _id
   * and a boolean active; otherwise None.
   */
  def deleteTheme(user: User, themeName: ThemeName): Task[Either[String, Option[(ThemeId, Boolean)]]] =
    themeManager
      .deleteByThemeName(themeName)
      .map { either =>
        either.map { doc =>
          for {
            themeId <- Option(doc).flatMap(_.get[BsonString]("_id")).map(v => ThemeId(v.getValue))
            active  <- Option(doc).flatMap(_.get[BsonBoolean]("active")).map(_.getValue)
          } yield (themeId, active)
        }.left.map(_.msg)
      }

  /**
   * None means nothing was deleted, so there is nothing to clean up; the active flag is ignored
   * here.
   */
  def handleDeleteTheme(user: User, info: Option[(ThemeId, Boolean)]): Task[Either[String, Unit]] =
    info match {
      case None =>
        Task.now(Right(()))
      case Some((themeId, _)) =>
        themeAPI.deleteAll(user, themeId)
    }

  def buildNewTheme(user: User, themeName: ThemeName): Task[Either[String, ThemeId]] =
    // Saves a fresh blank theme and reads its "_id" from the saved JSON, failing with "ThemeId not
    // found" if absent.
    themeManager.save(user, ManagementUtil.blankTheme(user, themeName)).map {
      case Left(m) =>
        Left(m.msg)
      case Right(json) =>
        getThemeId(json).map(Right(_)).getOrElse(Left("ThemeId not found"))
    }

  /**
   * Looks up the theme name, lets DownloadHelper produce a file, then wraps that file as response
   * bytes.
   */
  def buildSource(user: User, themeId: ThemeId): Task[Either[String, (ThemeName, DataBytes)]] =
    (for {
      di     <- EitherT(getFileInfo(user, themeId))
      fi     <- EitherT(DownloadHelper.run(di))
      result <- EitherT(buildDataBytesResult(fi))
    } yield result).value

  def buildDataBytesResult(info: DownloadHelper.DownloadFileInfo): Task[Either[String, (ThemeName, DataBytes)]] =
    // Building DataBytes inside Task defers file access until the task runs.
    Task(DataBytes(info.path.toFile)).map(s => Right((info.themeName, s)))

  def getFileInfo(user: User, themeId: ThemeId): Task[Either[String, DownloadInfo]] =
    themeManager.get(themeId.value).map {
      case None =>
        Left("Theme not found with id " + themeId)
      case Some(json) =>
        getName(json) match {
          case Some(themeName) =>
            Right(DownloadInfo(themeId, themeName))
          case None =>
            Left(s"Problem reading Theme name from json: " + json)
        }
    }

  /**
   * None when "name" is missing or not a string.
   */
  def getName(json: Json) = json.hcursor.downField("name").as[String].toOption.map(ThemeName(_))

  /**
   * Defaults to "_id"; postAdd reuses it for the "copyFrom" field.
   */
  def getThemeId(json: Json, field: String = "_id") = json.hcursor.downField(field).as[String].toOption.map(ThemeId(_))

  def all(user: User): Handler = _ => themeManager.get(user).map(j => GravityResponse.json(j))

  def save(user: User): Handler =
    withJsonBody { json => _ =>
      themeManager.save(user, json).map {
        case Right(j)  => GravityResponse.json(j)
        case Left(msg) => toResponse(msg)
      }
    }

  def delete(user: User): Handler =
    seg1 { hexId => _ =>
      themeManager.delete(user, hexId.value).map(toResponse)
    }

  def undelete(user: User): Handler =
    seg1 { hexId => _ =>
      themeManager.undelete(user, hexId.value).map(toResponse)
    }

  /**
   * LogMessage.None counts as success with an empty reply; any other message becomes a 400 with
   * its text.
   */
  private def toResponse(msg: LogMessage) =
    if (LogMessage.None == msg) GravityResponse() else BadRequestResponse(msg.msg)

  /**
   * Keeps only letters, digits and hyphens, so "ab_c-1" becomes "abc-1".
   */
  private def safeId(s: String) = s.filter(ch => ch.isLetterOrDigit || ch == '-')
}

object ThemesModule {

  lazy val AuditComponent = Component("themes", "main")

  lazy val codexDB   = Elixir.get[CodexDB]
  /**
   * Shared by all module instances and created on first access, which happens in the class
   * constructor.
   */
  lazy val themeAPI  = new designer.ThemeAPI()

  /**
   * ${themeEnabled} is filled from indexLauncher's extras; every other placeholder is resolved
   * through RouteHelper.lookup.
   */
  val Logic: Template = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,themes};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new Frame(${themeEnabled}); } );
      |""".stripMargin)
}
