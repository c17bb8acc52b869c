/*
 * Serves an upload module: an index page, a launcher script, category listing and name validation,
 * single-file and zip uploads, bulk downloads under a prefix, code-loader assets and a document
 * route for everything else. Upload requests arrive as multipart form parts, are turned into
 * UploadInfo or BulkUploadInfo, and then go to store.write or UDBulkUpload. Their Either results
 * become JSON or error responses. The size limit read from config reaches the client through the
 * Logic template filled in by indexLauncher.
 */
package ambience.ud

import scala.util.Try

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage
import com.alvator.arch.param.Template
import com.alvator.arch.SyncDataBytes
import com.alvator.gravity._
import com.alvator.gravity.Gravity._
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DefaultCodeLoader
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler

import ambience.framework.UUIDDocumentRoute2
import ambience.gravity.GravityHelper
import ambience.module._
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.ud.store.Store
import ambience.util.HttpUploadHelper
import ambience.util.HttpUploadHelper.FormParts

class UploadModule(
  val projectConfig: ProjectConfig
) extends Module with LoggingHelper2 {

  import UploadModule._

  implicit val scheduler: Scheduler = Scheduler.global

  val id = "upload"

  val name = "Uploads"

  val url = "upload/index.html"

  lazy val docManager: UploadManager = new UploadManager()

  lazy val docRoute: UUIDDocumentRoute2 = new UUIDDocumentRoute2(docManager, s"mod-$id")

  lazy val codeLoaderOptions: Options = new Options {
    val WebScript = "js/elx-upload-download-client-fastopt.js"
    val WebRootDir = projectConfig.WebRootDir
  }

  lazy val store: Store = Store()

  lazy val codeLoader: DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions)

  /**
   * 157286400 is 150 * 1024 * 1024, so the limit is 150 MiB when the config has no usable value.
   */
  private val DefaultBytes: Long = 157286400L

  // falls back to DefaultBytes when the config value is missing or invalid
  lazy val MaxContentLength: Long = Try[Long] {
    // getBytes accepts size strings, so a setting of 10M yields 10485760; a missing key or a
    // malformed value throws, and Try turns that into the default.
    projectConfig.config.getBytes("ambience.modules.upload.max-content-length")
  }.getOrElse(DefaultBytes)

  lazy val bulkRoute: UDBulkDownloadRoute = new UDBulkDownloadRoute(id, Collections.uploadDownloadT)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * The bulk prefix and the code-loader route are not wrapped in withModUser, while the final
   * GravityRoute.all entry passes any other request, with its user, to the document route.
   */
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path(GET, "index.html") { withModUser(id) {buildIndexHtml} },
    GravityRoute.pathOnly(GET, "elx-launcher.js") { withModUser(id)(indexLauncher(Logic)) },
    GravityRoute.path(GET, "data-category") { withModUser(id)(getDataCategory) },
    GravityRoute.path(POST, "data-validate") { withModUser(id)(getDataValidate) },
    GravityRoute.path(POST, "file") { withModUser(id)(user => HttpUploadHelper.route(doUpload(user))) },
    GravityRoute.path(POST, "file-zip") { withModUser(id)(user => HttpUploadHelper.route(doBulkUpload(user))) },
    GravityRoute.pathPrefix("bulk") { bulkRoute.handler },
    codeLoader.route,
    GravityRoute.all {withModUser(id)(user => docRoute.route(user).handler)}
  )

  def buildIndexHtml(
    user: User
  ): Handler = request =>
    RouteHelper.buildIndexHtml(codeLoader, id, Map.empty, user)(request)

  def indexLauncher(
    template: Template
  )(
    user: User
  ): Handler = request => {
    // Both values are rendered as strings for the template; canOpenList is compact JSON text.
    val extras = Map(
      "maxContentLength" -> MaxContentLength.toString,
      "canOpenList" -> DownloadManager.canOpenList().noSpaces
    )
    // Because orElse checks extras first, these two keys win over any entry with the same name
    // from RouteHelper.lookup; lift makes unknown keys yield None for the template.
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user)(request)
    Task { GravityResponse.javascript(template.substitute(lookup.lift)) }
  }

  def getDataCategory(
    user: User
  ): Handler = _ => {
    docManager.getCategoryList() map { list =>
      GravityResponse.json(Json.fromValues(list.map(Json.fromString)))
    }
  }

  def getDataValidate(
    user: User
  ): Handler = GravityHelper.withJsonBody { json => _ =>
    docManager.validateCategoryAndName(user, json) map GravityResponse.text
  }

  def doUpload(
    user: User
  )(
    parts: FormParts
  ): Handler = _ => {

    // Only the exact string "true" enables overwrite; a missing field or any other value such as
    // "TRUE" means false.
    val overwrite = parts.getString("overwrite").map(_ == "true").getOrElse(false)
    val fileOpt = parts.getFile("file")

    // Name, description, category and file must all be present, or the result is None and the
    // request gets a 400 response; roles is always Nil here, and the name is passed through
    // Util.safeString.
    val optInfo = for {
      name <- parts.getString("name").map(Util.safeString)
      description <- parts.getString("description")
      category <- parts.getString("category")
      file <- fileOpt
    } yield UploadInfo(name, description, category, Nil, overwrite, file.length,
      file.data, file.filename, file.optContentType)

    optInfo match {
      case Some(info) =>
        doUpload(user, info)
      case _ =>
        log.warn("Upload FormParts incomplete: " + parts.toString)
        Gravity.BadRequestResponseT("FormParts incomplete")
    }

  }

  def doUpload(
    user: User,
    info: UploadInfo
  ): Task[GravityResponse] = {
    for {
      // With overwrite set, the existing document of the same category and name is deleted first,
      // and the write starts only after that delete succeeds.
      d <- if (info.overwrite) docManager.delete(user, info.category, info.name) else Task.now(LogMessage.None)
      // Any delete result other than LogMessage.None stops the upload: the message becomes a Left,
      // nothing is written, and GravityHelper.toResponse renders it.
      r <- d match {
        case LogMessage.None => store.write(user, docManager, info)
        case err => Task.now(Left(err))
      }
    } yield {
      r match {
        case Right(json) => GravityResponse.json(json)
        case Left(msg) => GravityHelper.toResponse(msg)
      }
    }
  }

  def doBulkUpload(
    user: User
  )(
    parts: FormParts
  ): Handler = _ => {

    val overwrite = parts.getString("overwrite").map(_ == "true").getOrElse(false)

    val file = parts.getFile("file")

    file match {
      case Some(file) =>
        doBulkUpload(user, BulkUploadInfo(overwrite, file.length, file.data,
          file.filename, file.optContentType))
      case _ =>
        log.warn("bulk upload FormParts incomplete: " + parts.toString)
        Gravity.BadRequestResponseT("FormParts incomplete")
    }

  }

  def doBulkUpload(
    user: User,
    info: BulkUploadInfo
  ): Task[GravityResponse] = {
    // A Left from the bulk upload becomes a 400 response carrying its value; a Right list is
    // encoded item by item and joined by hand, so two results give "[{...},{...}]".
    UDBulkUpload(user, docManager, info) map {
      case Left(value) =>
        Gravity.BadRequestResponse(value)
      case Right(results) =>
        GravityResponse.json(
          results
          .map { r => r.asJson.noSpaces }
          .mkString("[", ",", "]")
        )
    }
  }

}

object UploadModule {

  /**
   * Metadata and content of one uploaded file, built by doUpload from form parts and handed to
   * store.write.
   */
  final case class UploadInfo(
    name: String,
    description: String,
    category: String,
    roles: List[String],
    overwrite: Boolean,
    length: Long,
    bytes: SyncDataBytes,
    filename: String,
    optContentType: Option[String]
  )

  /**
   * A zip upload needs only the file and the overwrite flag, since names and categories are not
   * taken from the form.
   */
  final case class BulkUploadInfo(
    overwrite: Boolean,
    length: Long,
    bytes: SyncDataBytes,
    filename: String,
    optContentType: Option[String]
  )

  /**
   * The placeholders are filled by indexLauncher; maxContentLength sits inside quotes, so with the
   * default limit the client sees the string "157286400", not a number.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,mime-types,upload};
      |elx.parameters = ${elx-parameters};
      |elx.download = {
      |    canOpenList : ${canOpenList}
      |};
      |
      |elx.upload = {};
      |elx.upload = {
      |    maxContentLengthStr : "${maxContentLength}"
      |};
      |$(document).ready(function() { new Upload(); } );
      |""".stripMargin
  )
}
