/*
 * Serves the repository browser: page and launcher-script routes, then per-user routes that list
 * folders, read access lists, open action panels, run actions, and handle uploads and downloads,
 * each taking its item from the `path` parameter. Building the module registers it and its chunk
 * store with Elixir, then blocks while MongoDBRepository's init runs, so a failed or slow init
 * fails construction. Panels and actions are looked up by name in the FolderActions and
 * FileActions tables. An unknown name and an item the user can't read both answer NotFound. The
 * companion reads the upload limits from the "ambience.repository" config and turns items into
 * JSON.
 */
package ambience
package repository

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.api.Repository
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module.{Module, ProjectConfig, UserDB}
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.repository.actions._
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute.{all, path, pathOnly, pathPrefix}
import com.alvator.gravity.{GravityRequest, GravityResponse, GravitySystem}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler

/**
 * The file repository: folders and files kept in MongoDB (metadata in "Repository", contents in
 * "RepositoryChunks"), browsed and changed through the actions' panels. The paths are given as the
 * `path` parameter.
 */
class RepositoryModule(projectConfig: ProjectConfig, val mongoDB: MongoDB) extends Module with LoggingHelper2 {
  import UserDB.User

  val id   = "repository"
  val name = "Repository"
  val url  = s"$id/index.html"

  /**
   * Built before the registration below, which hands this same instance to Elixir.
   */
  val chunkDB = new RepositoryChunks(this)

  // the platform's Repository (ambience.Main) is built over this module and its chunks
  Elixir.registerInstance[RepositoryModule](this)
  Elixir.registerInstance[RepositoryChunks](chunkDB)
  // runSyncUnsafe throws if init fails or takes longer than 30 seconds, so the module is never
  // built half set up.
  new MongoDBRepository(this).init().runSyncUnsafe(30.seconds)(Scheduler.global, implicitly)

  /**
   * Lazy, so Repository is fetched from Elixir on first use rather than while the module is built.
   */
  lazy val api: Repository = Elixir.get[Repository]

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript  = "js/elx-repository-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,repository};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  /**
   * The per-user catch-all is listed last, after the page, launcher and code-loader routes.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(List(
    path("index.html", withModUser(id)(buildIndexHtml(codeLoader, id, _))),
    pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic, _))),
    codeLoader.route,
    all(withModUser(id)(user => GravitySystem.fromRoutes(routes(user))))
  ))

  /**
   * Built for each request with that request's user captured. The "acl" route answers NotFound
   * both for a missing path and for one the user can't read, so the reply shows nothing about
   * paths the user can't see.
   */
  def routes(user: User) = List(
    pathOnly(GET, "children", withPath(p => _ => children(user, p))),
    pathOnly(GET, "acl", withPath(p => _ => AccessChecker(user).canRead(p).flatMap(ok => if (ok) ActionHelper.getACL(p).map(acl => GravityResponse.json(acl.asJson)) else NotFoundResponseT))),
    pathOnly(GET, "user-acl", withPath(p => _ => ActionHelper.getUserACL(user, p).map(GravityResponse.json))),
    pathOnly(GET, "writable-folders", _ => ActionHelper.writableFolders(user).map(ps => GravityResponse.json(ps.map(_.toString).asJson))),
    pathPrefix(GET, "panel", seg1(action => withPath(p => _ => panel(user, action.value, p)))),
    pathPrefix(POST, "action", seg1(action => withJsonBody(json => _ => runAction(user, action.value, json)))),
    pathOnly(POST, "upload", upload(user, Upload.apply)),
    pathOnly(POST, "upload-archive", upload(user, UploadArchive.apply)),
    pathOnly(POST, "download", withJsonBody(json => _ => Download(user, json))),
    pathOnly(POST, "download-zip", withJsonBody(json => _ => DownloadZip(user, json)))
  )

  /**
   * Reads the "path" request parameter and wraps it in a Path before calling fn.
   */
  def withPath(fn: Path => Handler): Handler = withParameter("path")(p => fn(Path(p)))

  /** The items in the folder the user may see. */
  def children(user: User, folder: Path): Task[GravityResponse] =
    // The children Observable is gathered into a list, so an empty folder gives the JSON array [].
    api.getChildrenO(user, folder).toListL.map(items => GravityResponse.json(Json.fromValues(items.map(RepositoryModule.itemJson))))

  /** The panel of a file or folder action, for an item the user may see. */
  def panel(user: User, action: String, p: Path): Task[GravityResponse] =
    // The metadata and the read check both run before anything is decided, so a missing item and
    // an unreadable one take the same NotFound branch.
    for {
      item  <- Metadata(p)
      ok    <- AccessChecker(user).canRead(p)
      // The panel table depends on the item's kind. For example, an action found only in
      // FileActions.panels, asked for on a folder, gives NotFound.
      reply <- item.filter(_ => ok).flatMap(i => panels(i).get(action).map(fn => fn(user, i))) match {
        case Some(panelT) => panelT.map(panel => GravityResponse.json(panel.asJson))
        case None         => NotFoundResponseT
      }
    } yield reply

  def panels(item: Metadata.Item) = item match {
    case _: Metadata.Folder => FolderActions.panels
    case _: Metadata.File   => FileActions.panels
  }

  /**
   * Folder actions are searched first, so a name present in both tables runs the folder action.
   */
  def runAction(user: User, action: String, json: Json): Task[GravityResponse] =
    FolderActions.actions.get(action).orElse(FileActions.actions.get(action)) match {
      case Some(fn) => fn(user, json).map(result => GravityResponse.json(result.json))
      case None     => NotFoundResponseT
    }

  /** A multipart upload: the file, the folder `path` and `overwrite` ("true" to replace). */
  def upload(user: User, fn: (User, Upload.Request) => Task[RepositoryModel.ActionResult]): Handler = request =>
    // Only the first file item of the form is used. Any later files are ignored.
    request.formItems.items.collectFirst { case f: FileUploadItem => f } match {
      case Some(file) =>
        val overwrite = request.parameter("overwrite").contains("true")
        // The path is read only after a file is found, so a request with no file gets 400 "Missing
        // file" whether or not it has a path.
        withPath(p => _ => fn(user, Upload.Request(file, p, overwrite)).map(result => GravityResponse.json(result.json)))(request)
      case None => BadRequestResponseT("Missing file")
    }
}

object RepositoryModule {
  /**
   * Lazy and private: the config section is read when the first limit below is used.
   */
  private lazy val config = Elixir.get[Config].getConfig("ambience.repository")

  /** The largest file the upload panel offers to send. */
  lazy val MaxFileSize: Long = config.getBytes("max-file-size")

  /** The extensions (lower case, no dot) files may have; none means any. */
  lazy val UploadExtensions: List[String] = config.getStringList("upload-extensions").asScala.toList

  /** For the blocking work: archives, zips, file reads. */
  lazy val io: Scheduler = Scheduler.io("repository-io")

  /**
   * Files carry "length" and "lastModified" as well as path, type and tags. Folders carry only
   * path, type and tags.
   */
  def itemJson(item: Repository.RItem): Json = item match {
    case f: Repository.RFile =>
      Json.obj("path" -> Json.fromString(f.path.toString), "type" -> Json.fromString("file"), "tags" -> f.tags.asJson,
        "length" -> Json.fromLong(f.length), "lastModified" -> Json.fromLong(f.lastModified))
    case f: Repository.RFolder =>
      Json.obj("path" -> Json.fromString(f.path.toString), "type" -> Json.fromString("folder"), "tags" -> f.tags.asJson)
  }
}
