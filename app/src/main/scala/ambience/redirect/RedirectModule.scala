/*
 * This wires a redirect-editing module into the web server. It registers the link redirector and
 * serves short links under a "redirect" segment, and it serves an editor page, its launcher
 * script, bulk operations, code assets and per-document routes, each behind the module user check.
 * An uploaded form file is read in full, parsed as UTF-8 JSON, migrated and decoded into a
 * redirect, then added through the lazily built RedirectManager, which the document, bulk and
 * upload paths all share. When overwrite is "true", any redirect with the same url is deleted
 * first, and the add goes ahead only if that delete yields LogMessage.None.
 */
package ambience
package redirect

import java.io.File

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.arch.param.Template
import com.alvator.codex._
import com.alvator.gravity.Gravity.GET
import com.alvator.gravity._
import com.alvator.webserver.{Avatar, CodeLoader, DefaultCodeLoader, WebReply}
import io.circe.Json
import io.circe.generic.auto._
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.api.LinkRedirector
import ambience.codex.{BulkRoute, UUIDDocumentRoute}
import ambience.codex.UploadHelper.KeyData
import ambience.framework.ElxFrameJs
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.module.UserDB.User
import ambience.module.{ExtraRouteSupplier, Module, ProjectConfig}
import ambience.redirect.RedirectManager.RedirectJson

object RedirectModule {

  /**
   * Field layout of an uploaded redirect record; lastModified stays raw Json rather than a typed
   * value.
   */
  final case class RedirectUploadStructure(
      _id:          String,
      url:          String,
      chainset:     String,
      chain:        String,
      location:     String,
      statusCode:   Int,
      enabled:      Boolean,
      lastModified: Json
  )

}

class RedirectModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender, webReply: WebReply, val codexDB: CodexDB)
    extends Module
    with ExtraRouteSupplier
    with LoggingHelper2 {

  // Runs on construction, binding FullLinkRedirector as the LinkRedirector that extraRoutes looks
  // up with Elixir.get on every request.
  Elixir.register[LinkRedirector, FullLinkRedirector]

  val id:   String = "redirect-edit"
  // the short links themselves, at /redirect/<url>
  lazy val extraRoutes = List(ExtraRouteSupplier.ExtraRoute(Gravity.Segment("redirect"), request => Elixir.get[LinkRedirector].route(request)))
  val name: String = "Redirect"
  /**
   * With the id above this is "redirect-edit/index.html".
   */
  val url:  String = s"$id/index.html"

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  /**
   * ElxFrameJs fills the ${...} placeholders per user when it serves elx-launcher.js; the script
   * sets the elx globals and starts JSLauncher once the page is ready.
   */
  val JSLogic = Template("""
                           |elx = {};
                           |elx.i18n = ${i18n:ui,redirect};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new JSLauncher(); } );
                           |""".stripMargin)

  lazy val redirectManager = new RedirectManager(this)

  lazy val docRoute = new UUIDDocumentRoute(redirectManager, "mod-redirect-edit")

  lazy val AuditComponent = Component(id, "main")

  lazy val avatar = new Avatar(projectConfig)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript:  String = "js/elx-redirect-client-fastopt.js"
    override def WebRootDir: File   = projectConfig.WebRootDir
  }

  /**
   * Bulk operations name records by their url field, and both access filters are CodexFilter.All,
   * so no per-user restriction is applied here.
   */
  lazy val bulkRoute = new BulkRoute("redirect-edit", redirectManager.cltnT) {
    override def nameField:                            String          = "url"
    override def userWriteAccessFilter(user: User):    CodexFilter      = CodexFilter.All
    override def userReadAccessFilter(user:  User):    CodexFilter      = CodexFilter.All
  }

  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  /**
   * The catch-all document route is placed after every specific path and after the code loader's
   * route.
   */
  lazy val routes =
    GravityRoute.path("index.html", withModUser(id) { user => buildIndexHtml(codeLoader, id, user) }) ::
      GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user) }) ::
      GravityRoute.pathOnly(Gravity.POST, "upload", withModUser(id) { user => uploadRoute(user) }) ::
      GravityRoute.path(Gravity.POST, "upload-zip", withModUser(id) { user => UploadHandler.postUploadZip(user) }) ::
      GravityRoute.pathPrefix("bulk", bulkRoute.handler) ::
      codeLoader.route ::
      GravityRoute.all(withModUser(id) { user => docRoute.route(user).handler }) ::
      Nil

  import monix.eval.Task
  import com.alvator.arch.{FullDataBytes, LogMessage}
  import com.alvator.codex.CodexFindOptions.Retain
  import com.alvator.gravity.Gravity.{
    BadRequestResponse,
    BadRequestResponseT,
    FileUploadItem
  }

  /**
   * The migrated JSON is decoded only to check it and read its url; the RedirectJson keeps the
   * JSON as it was received, and a decode failure becomes its error message.
   */
  def jsonToRedirectUpload(json: Json): Either[String, RedirectJson] = {
    val json1 = RedirectManager.migrate(json)
    json1.as[RedirectManager.RedirectUploadStructure] match {
      case Right(redirect) => Right(RedirectJson(redirect.url, json))
      case Left(err)       => Left(err.getMessage)
    }
  }

  /**
   * When no stored redirect has the url, this yields LogMessage.None, so a missing document counts
   * as success.
   */
  def handleDeleteBeforeUpload(manager: RedirectManager, user: User, url: String): Task[LogMessage] =
    for {
      optKeyData <- findDocument(manager, url)
      msg        <- optKeyData match {
                      // The delete's message is passed on: None lets the add go ahead, an error
                      // stops the upload.
                      case Some(keyData) => manager.delete(user, keyData._id)
                      case _             => Task.now(LogMessage.None)
                    }
    } yield msg

  /**
   * Only _id and owner are fetched; the result is None when nothing matches or either field is
   * absent or not a string, and with several matches only the first is used.
   */
  def findDocument(manager: RedirectManager, url: String): Task[Option[KeyData]] = {

    val options = CodexFindOptions(Some(Retain("_id", "owner")))

    val tOptDoc: Task[Option[Document]] = for {
      cltn   <- manager.cltnT
      optDoc <- cltn.findO(CodexFilter.Eq("url", BsonString(url)), options).firstOptionL
    } yield optDoc

    tOptDoc.map { optDoc =>
      for {
        doc    <- optDoc
        _id    <- doc.get[BsonString]("_id").map(_.getValue)
        owner  <- doc.get[BsonString]("owner").map(_.getValue)
      } yield KeyData(_id, owner)
    }
  }

  def handleUpload(user: User, bytes: FullDataBytes, overwrite: String): Task[GravityResponse] = {

    // with overwrite, an existing redirect for the same url is deleted before adding
    def upload(user: User, redirect: RedirectJson, overwrite: String): Task[GravityResponse] = {
      // Only the exact string "true" triggers the delete; any other value skips it.
      val rpreparation = if (overwrite == "true") handleDeleteBeforeUpload(redirectManager, user, redirect.url) else Task.now(LogMessage.None)
      rpreparation.flatMap {
        case LogMessage.None =>
          // The stored document is built from the compact JSON text; a failed add is logged and
          // returned as a bad request carrying its message.
          redirectManager.add(user, BsonString(redirect.url), Document(redirect.json.noSpaces)).map {
            case Right(_)  => GravityResponse()
            case Left(msg) =>
              log(msg)
              BadRequestResponse(msg.msg)
          }
        // Any message other than None from the delete stops the upload before anything is added.
        case msg             =>
          log(msg)
          BadRequestResponseT("Overwrite removal failed")
      }
    }

    // The bytes are decoded as UTF-8 before parsing; invalid JSON and JSON that is not a redirect
    // each get their own bad-request text.
    io.circe.parser.parse(new String(bytes.bytes, "UTF-8")) match {
      case Right(json) =>
        jsonToRedirectUpload(json) match {
          case Right(redirect) => upload(user, redirect, overwrite)
          case Left(err)       =>
            log.error("Cannot decode uploaded file as a redirect: " + err)
            BadRequestResponseT("Decode redirect failed")
        }
      case Left(err)   =>
        log.error("Cannot decode uploaded file as json: " + err)
        BadRequestResponseT("Decode json failed")
    }
  }

  def uploadRoute(user: User): Gravity.Handler =
    request => {
      // An absent overwrite parameter defaults to "false", so uploads add without deleting unless
      // asked.
      val overwrite = request.formParameter("overwrite").getOrElse("false")
      log.info(s"upload by ${user.name} parameter: overwrite=$overwrite")
      request.formItems.get("file") match {
        // The "file" form item must be a FileUploadItem; its data is collected in full before
        // handleUpload parses it.
        case Some(file: FileUploadItem) => DataBytes.toFullT(file.data).flatMap(handleUpload(user, _, overwrite))
        case _                          => BadRequestResponseT("Can't read file")
      }
    }

}
