/*
 * Serves the HTTP routes of the CMS management resources area: single and zip uploads into a
 * binary store, downloads from it, listing and validation endpoints, and the HTML and JavaScript
 * pages of the resource editor and previewer. Single uploads go through doUpload, which stores the
 * bytes and then saves a FileUpload document through docRoute; bulk uploads are handed to
 * ResourceBulkUpload. The launcher pages fill TELogic or TPLogic with the path segment plus code
 * loader values. Route lists from the parent RouteBuilder are appended to this class's own.
 */
package ambience
package cms
package management
package resources

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{ ContentId, LocationId }
import ambience.cms.CodeLoaderHelper
import ambience.cms.Collections
import ambience.cms.Name
import ambience.codex.BulkRoute
import ambience.framework._
import ambience.gravity.GravityHelper._
import ambience.module.RouteHelper
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.util.HttpUploadHelper
import ambience.util.HttpUploadHelper.FormParts
import com.alvator.arch.param.Template
import com.alvator.arch.Elixir
import com.alvator.arch.FileDataBytes
import com.alvator.arch.FullDataBytes
import com.alvator.arch.NoDataBytes
import com.alvator.arch.SyncDataBytes
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem
import com.alvator.webserver.I18N.getAcceptLanguage
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.DecodingFailure
import io.circe.Json
import monix.eval.Task

class ResourcesRouteBuilder(
    module: CMSManagementModule,
    docManager: UUIDDocumentManager2,
    docRoute: UUIDDocumentRoute2,
    blankJsonFn: (User, Name) => Json,
    decodeFn: Json => Either[DecodingFailure, Unit])
  extends RouteBuilder(docManager, docRoute, new BulkRoute(module.id, Collections.resourcesT), blankJsonFn, decodeFn) {

  /**
   * Module id passed to withModUser and to the bulk download route.
   */
  val id = "cms-management"

  /**
   * Resolved from Elixir on first access, not at construction.
   */
  lazy val binaryStore: BinaryStore     = Elixir.get[BinaryStore]
  lazy val resourcesManager             = new ResourcesManager(module)
  lazy val resourceBulkRoute            = new ResourceBulkDownloadRoute(id, Collections.resourcesT)
  lazy val codeLoader                   = CodeLoaderHelper.codeLoader

  import ResourcesRouteBuilder._

  def buildRoute(user: User): Handler =
    GravitySystem.fromRoutes(routes(user) ++ super.gravityRoutes(user))

  /**
   * The "file-zip", "bulk", preview and edit routes resolve their user through withModUser under
   * this module id rather than using the user argument directly.
   */
  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(POST, "file")(HttpUploadHelper.route(doUpload(user))),
    GravityRoute.path(POST, "file-zip")(withModUser(id, user => HttpUploadHelper.route(doBulkUpload(user)))),
    GravityRoute.path(GET, "bs-download/*/*")(bsDownload(user, isInline = false)),
    GravityRoute.path(GET, "bs-content/*/*")(bsDownload(user, isInline = true)),
    GravityRoute.path(POST, "update-content")(updateContent(user)),
    GravityRoute.path(GET, "data-category")(dataCategory(user)),
    GravityRoute.path(POST, "data-validate")(dataValidate(user)),
    GravityRoute.path(GET, "data-list/*")(dataListSeg(user)),
    GravityRoute.path(GET, "store-list")(storeList(user)),
    GravityRoute.pathPrefix("bulk", resourceBulkRoute.handler),
    GravityRoute.path("resource-preview/*/index.html")(withModUser(id, resourcePreviewHtml)),
    GravityRoute.pathOnly(GET, "resource-preview/*/elx-launcher.js")(withModUser(id, launcher(TPLogic))),
    GravityRoute.path("resource-edit/*/index.html")(withModUser(id, resourceEditHtml)),
    GravityRoute.pathOnly(GET, "resource-edit/*/elx-launcher.js")(withModUser(id, launcher(TELogic)))
  ) ++ super.gravityRoutes(user)

  def resourceEditHtml(user: User): Handler = request =>
    buildResourceHtml("cms-management/_editor.html")(lookup(codeLoader, user, request))(request)

  def resourcePreviewHtml(user: User): Handler = request =>
    buildResourceHtml("cms-management/_preview.html")(lookup(codeLoader, user, request))(request)

  /**
   * The HTML template sees "path" first and falls back to the code loader lookup; when buildHtml
   * yields nothing the reply is NotFound.
   */
  def buildResourceHtml(htmlPath: String)(lookup: PartialFunction[String, String]): Handler = path {
    case path => request =>
      Task {
        webReply
          .buildHtml(htmlPath, getAcceptLanguage(request), path orElse lookup)
          .map(HtmlResponseBuilder.apply)
          .getOrElse(NotFoundResponse)
      }
  }

  /**
   * Takes one path segment and exposes it to fn as a one-entry lookup under the key "path".
   */
  def path(fn: PartialFunction[String, String] => Handler): Handler = seg1(seg => fn(Map("path" -> seg.value)))

  /**
   * "path" is checked before the code loader lookup, so it wins over any same-named key; lift
   * turns the combined lookup into the Option function the template substitutes with.
   */
  def launcher(template: Template)(user: User): Handler = seg1(path => request => {
    val lookup = Map("path" -> jsStringContent(path.value)) orElse RouteHelper.lookup(codeLoader, user)(request)
    Task.now(GravityResponse.javascript(template.substitute(lookup.lift)))
  })

  /**
   * Encodes s as a JSON string and drops the outer quotes, so quotes and backslashes stay escaped
   * inside the double-quoted "${path}" literal; for a"b the JSON is "a\"b" and the result is a\"b.
   */
  private def jsStringContent(s: String): String = {
    val quoted = Json.fromString(s).noSpaces
    quoted.substring(1, quoted.length - 1)
  }

  /**
   * First segment is the store location, second the content id; isInline separates the bs-content
   * route from the bs-download route.
   */
  def bsDownload(user: User, isInline: Boolean): Handler = seg2 {
    (store, uuid) => _ =>
      BinaryStoreHelper.getContentAsGravityResponse(LocationId(store.value), ContentId(uuid.value), isInline)
  }

  def dataCategory(user: User): Handler = _ => {
    resourcesManager.getCategoryList().map(list => GravityResponse.json(Json.fromValues(list.map(Json.fromString))))
  }

  /**
   * The JSON body goes to the manager, and its text answer is returned unchanged.
   */
  def dataValidate(user: User): Handler = withJsonBody { json => _ =>
    resourcesManager.validateStoreCategoryName(user, json).map(txt => GravityResponse.text(txt))
  }

  def updateContent(user: User): Handler = withJsonBody { json => _ =>
    // A Left becomes a 400 with its message; a Right replies with the new content id as text.
    resourcesManager.updateContent(user, json).map {
      case Left(lm) => BadRequestResponse(lm.msg)
      case Right(contentId) => GravityResponse.text(contentId.value)
    }
  }

  def dataListSeg(user: User): Handler = seg1 { mimeType => _ =>
    resourcesManager.getByMimeType(user, mimeType.value).map(GravityResponse.json)
  }

  /**
   * Replies with the binary store's location ids as a JSON array of strings.
   */
  def storeList(user: User): Handler = _ =>
    binaryStore.locations.map(_.value).toListL.map(list => GravityResponse.json(list.asJson))

  def doUpload(user: User)(parts: FormParts): Handler = _ => {
    val optInfo = for {
      name        <- parts.getString("name")
      description <- parts.getString("description")
      category    <- parts.getString("category")
      store       <- parts.getString("store")
      // Overwrite is true whenever the field is present, whatever its value; every other field is
      // required, and a missing one makes optInfo None.
      overwrite   <- Some(parts.getString("overwrite").isDefined)
      file        <- parts.getFile("file")
    } yield UploadInfo(name, description, category, store, overwrite,
      file.data, file.data.length, file.filename, file.optContentType.getOrElse("application/octet-stream"))

    optInfo match {
      case Some(info) =>
        // When overwrite is set, the old resource is deleted first and the upload runs only if the
        // delete succeeded.
        if (info.overwrite) {
          // an existing resource is identified by store, category and name
          resourcesManager.deleteByStoreCategoryName(user, info.store + "_" + info.category + "_" + info.name).flatMap {
            case Left(err) => Gravity.BadRequestResponseT(s"Error performing overwrite ${err.msg}")
            case Right(_)  => doUpload(user, info)
          }
        }
        else doUpload(user, info)

      case None =>
        log.warn("FormParts incomplete: " + parts.toString)
        Gravity.BadRequestResponseT(s"FormParts incomplete")
    }
  }

  /**
   * The bytes go into the named store with name, category, description, filename and mime type as
   * metadata; the returned id becomes the saved document's contentId, and no id means the store
   * was not found.
   */
  def doUpload(user: User, info: UploadInfo): Task[GravityResponse] = {
    val metadata = UploadInfo.toJson(info)
    BinaryStoreHelper.doStoreUpload(user, info.store, metadata, info.bytes.bytes).flatMap {
      case Some(uuid) => save(user, info, uuid)
      case _          => Gravity.BadRequestResponseT(s"Store not found=${info.store}")
    }
  }

  def doBulkUpload(user: User)(parts: FormParts): Handler = _ => {
    // Unlike single upload, overwrite here is only true for the exact value "true".
    val overwrite = parts.getString("overwrite").map(_ == "true").getOrElse(false)
    val optInfo = for {
      store <- parts.getString("store")
      file  <- parts.getFile("file")
    } yield (store, file)

    optInfo match {
      case Some((store, file)) => doBulkUpload(user, BulkUploadInfo(store, overwrite, file.length,
        file.data, file.filename, file.optContentType))

      case None =>
        log.warn("bulk upload FormParts incomplete: " + parts.toString)
        Gravity.BadRequestResponseT(s"FormParts incomplete")
    }
  }

  /**
   * A Left becomes a 400; each result is encoded on its own and joined into a JSON array string.
   */
  def doBulkUpload(user: User, info: BulkUploadInfo): Task[GravityResponse] = {
    ResourceBulkUpload.apply(user, resourcesManager, info).map {
      case Left(value) => Gravity.BadRequestResponse(value)
      case Right(results) =>
        GravityResponse.json(results.map(_.asJson.noSpaces).mkString("[", ",", "]"))
    }
  }

  /**
   * Builds the FileUpload document from the form fields and store id and saves it through the
   * document route.
   */
  def save(user: User, info: UploadInfo, uuid: String): Task[GravityResponse] = {
    val fu = FileUpload(info.name, info.description, info.category, info.store, info.contentType, length(info.bytes), uuid)
    docRoute.save(user, fu.asJson)
  }

  /**
   * Byte count for fileSize: zero without data, the array length for in-memory data, the file
   * length narrowed to Int for file-backed data.
   */
  def length(sdb: SyncDataBytes): Int = sdb match {
    case NoDataBytes          => 0
    case FullDataBytes(bytes) => bytes.length
    case FileDataBytes(file)  => file.length.toInt
  }
}

object ResourcesRouteBuilder {

  final case class UploadInfo(
      name:        String,
      description: String,
      category:    String,
      store:       String,
      overwrite:   Boolean,
      bytes:       SyncDataBytes,
      length:      Long,
      filename:    String,
      contentType: String)

  object UploadInfo {
    /**
     * Metadata stored with the binary content; store, overwrite and length are left out.
     */
    def toJson(i: UploadInfo): Json = Json.obj(
      "name"        -> Json.fromString(i.name),
      "category"    -> Json.fromString(i.category),
      "description" -> Json.fromString(i.description),
      "filename"    -> Json.fromString(i.filename),
      "mimeType"    -> Json.fromString(i.contentType)
    )
  }

  /**
   * Document saved after a successful store upload; contentId is the id the binary store returned.
   */
  final case class FileUpload(
      name:        String,
      description: String,
      category:    String,
      store:       String,
      contentType: String,
      fileSize:    Int,
      contentId:   String
  )

  /**
   * Zip upload request; overwrite is already resolved to a Boolean.
   */
  final case class BulkUploadInfo(
      store:          String,
      overwrite:      Boolean,
      length:         Long,
      bytes:          SyncDataBytes,
      filename:       String,
      optContentType: Option[String])

  /**
   * Launcher script for the editor page; launcher fills ${path}, ${elx-parameters} and the i18n
   * placeholder, and the script starts an EditorFrame once the page is ready.
   */
  val TELogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,cms-mime-types,cms};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new EditorFrame("${path}"); } );
      |""".stripMargin
  )

  /**
   * Same as TELogic except the script starts an ImagePreviewFrame for the preview page.
   */
  val TPLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,cms-mime-types,cms};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new ImagePreviewFrame("${path}"); } );
      |""".stripMargin
  )
}
