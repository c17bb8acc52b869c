/*
 * Serves the downloads web module: a fixed list of GET and POST routes, most wrapped with the
 * module user, hands requests to a document manager, a file store, a bulk-download route and a
 * code loader. A file request goes from download, which needs the name and inline parameters and
 * looks up the document JSON, to doDownload, which gets file info from the store and reads the
 * body inside an IfNoneMatchHandler keyed on the file digest. The launcher script comes from
 * filling the Logic template, with module values looked up before the shared lookup.
 */
package ambience
package ud

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.IfNoneMatchHandler
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import ud.store.Store

import com.alvator.arch.param.Template
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.{Handler => GravityHandler}
import com.alvator.webserver.DefaultCodeLoader

import module._, UserDB.User
import gravity.GravityHelper._

class DownloadModule(val projectConfig: ProjectConfig)
    extends Module with LoggingHelper2 {

  val id = "download"
  val name = "Downloads"
  /**
   * With id "download" this gives "download/index.html".
   */
  val url = s"$id/index.html"

  //
  // Resources
  //
  lazy val docManager = new DownloadManager()
  /**
   * The document route gets the name "mod-download".
   */
  lazy val docRoute = new DownloadDocumentRoute(docManager, "mod-" + id)
  lazy val store = Store()

  lazy val bulkRoute = new UDBulkDownloadRoute(id, Collections.uploadDownloadT)

  lazy val codeLoaderOptions = new com.alvator.webserver.CodeLoader.Options {
    override def WebScript : String = "js/elx-upload-download-client-fastopt.js"
    override def WebRootDir : java.io.File = projectConfig.WebRootDir
  }

  implicit val scheduler : Scheduler = Scheduler.global
  lazy val codeLoader : DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions);

  lazy val route : GravityHandler = GravitySystem.fromRoutes(routes)

  /**
   * The catch-all document route comes last, after every specific path, the bulk prefix and the
   * code loader route.
   */
  lazy val routes = List(
    GravityRoute.path(Gravity.GET, "index.html")(
      RouteHelper.withModUser(id)(buildIndexHtml)
    ),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js")(
      RouteHelper.withModUser(id)(indexLauncher(DownloadModule.Logic))
    ),
    GravityRoute.path(Gravity.GET, "file")(
      RouteHelper.withModUser(id)(download)
    ),
    GravityRoute.path(Gravity.GET, "data-category")(
      RouteHelper.withModUser(id)(getDataCategory)
    ),
    GravityRoute.path(Gravity.POST, "data-validate")(
      RouteHelper.withModUser(id)(getDataValidate)
    ),
    GravityRoute.pathPrefix("bulk")(
      bulkRoute.handler
    ),
    codeLoader.route,
    GravityRoute.all(
      RouteHelper.withModUser(id)(docRoute.route(_).handler)
    )
  )

  def buildIndexHtml(user : User) : GravityHandler =
    request => RouteHelper.buildIndexHtml(codeLoader, id, Map.empty)(user)(request)

  def indexLauncher(template : Template)(user : User) : GravityHandler =
    request => {
      val extras = Map(
        "webPrefix" -> projectConfig.WebURL,
        "canOpenList" -> DownloadManager.canOpenList().noSpaces
      )
      // The keys webPrefix and canOpenList are taken from extras before the shared lookup is
      // tried. lift turns the combined lookup into an Option-returning function, so a missing
      // placeholder key gives None.
      val lookup = extras orElse RouteHelper.lookup(codeLoader, user)(request)
      Task(GravityResponse.javascript(template.substitute(lookup.lift)))
    }

  def download(user : User) : GravityHandler =
    request => {
      // Both parameters must be present. inline is true only for the exact string "true", so
      // "TRUE" or "1" gives an attachment.
      val tuple = for (
        name <- request.parameter("name");
        inline <- request.parameter("inline").map(_ == "true")
      ) yield (name, inline)

      tuple match {
        case Some((name, inline)) =>
          // The category is optional and is passed to the document lookup as an Option.
          val categoryOpt = request.parameter("category")

          docManager.get(user, name, categoryOpt).flatMap {
            case Some(json) =>
              doDownload(user, inline, json)(request)

            case _ =>
              // The log shows an empty category when none was sent. The response is 404.
              log.error(s"File not found with name:${name} category:${categoryOpt.getOrElse("")}")
              Gravity.NotFoundResponseT
          }

        case _ =>
          // This 400 is returned when either name or inline is missing.
          Gravity.BadRequestResponseT("Missing parameter 'name', 'inline'")
      }
    }

  def getDataCategory(user : User) : GravityHandler =
    request => {
      // Each category string becomes one element of a JSON array, for example ["a","b"].
      docManager.getCategoryList().map(list => GravityResponse.json(
        Json.fromValues(list.map(data => Json.fromString(data)))
      ))
    }

  def getDataValidate(user : User) : GravityHandler =
    withJsonBody { json =>
      request =>
        // The body is parsed by withJsonBody, and the validation result is returned as plain text.
        docManager.validateCategoryAndName(user, json).map(GravityResponse.text)
    }

  def doDownload(user : User, inlineFlag : Boolean, json : Json) : GravityHandler =
    request => {
      store.getFileInfo(json) match {
        case Some(info) =>
          // The store is read only inside this callback, and the digest is the value matched
          // against If-None-Match.
          IfNoneMatchHandler(info.digest) { _ =>
            store.read(user, json).map { body =>
              val contentType = Gravity.Header.ContentType(info.contentType)
              // The inline flag only decides whether the Content-Disposition is inline or
              // attachment, with the stored filename.
              val cdType = if (inlineFlag) {
                GravityResponse.ContentDisposition.inline(info.filename)
              } else {
                GravityResponse.ContentDisposition.attachment(info.filename)
              }
              val headers = Gravity.Headers(contentType, cdType)
              GravityResponse(headers = headers, body = body)
            }
          }(request)

        case _ =>
          // When the document exists but the store has no file info for it, the answer is 400, not
          // the 404 used in download.
          Gravity.BadRequestResponseT(s"File not found")
      }
    }
}

object DownloadModule {
  /**
   * indexLauncher fills canOpenList, and the shared lookup supplies the other placeholders.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,mime-types,download};
      |elx.parameters = ${elx-parameters};
      |elx.download = {
      |    canOpenList : ${canOpenList}
      |};
      |$(document).ready(function() { new Download(); } );
      |""".stripMargin
  )
}
