/*
 * Serves previews of CMS snapshots over HTTP. A GET on the "*" path runs the inherited deploy
 * flow, with a context that redirects to a snapshot-<id> URL under the preview prefix. Requests
 * that fall to the directory handler look up content through its loader, classify it by path depth
 * and extension, and rewrite HTML, CSS and JS bodies before responding. HTML page responses also
 * get a Content-Security-Policy header chosen from the snapshot's stored metadata. HTML template
 * requests go to a separate route that resolves templates by uuid.
 */
package ambience.cms.management

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import ambience.cms.HTMLTemplateResponseBuilder
import ambience.cms.designer.HTMLTemplateHelper.TemplateInfo
import ambience.cms.management.CMSRoute.SnapshotInfo
import ambience.cms.management.snapshots.{SnapshotDeployHandler, SnapshotsManager}
import ambience.cms.{HTML, PageName, SnapshotId}
import ambience.gravity.{ContentSecurityPolicy, GravityHelper}
import ambience.module.{GetFromDirectoryImpl, ProjectConfig, RouteHelper}
import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, Elixir, MimeInfo}
import com.alvator.gravity.{ContentType, Gravity, GravityRequest, GravityResponse, GravityRoute}
import com.alvator.gravity.GravitySystem._
import com.alvator.webserver.I18N.{getAcceptLanguage, lookup}
import io.circe.Json
import monix.eval.Task

class SnapshotPreviewRoute(val module: CMSManagementModule) extends SnapshotDeployHandler {
  import Gravity._

  lazy val prefix = Elixir.get[ProjectConfig].WebURL

  lazy val snapshotsManager = new SnapshotsManager(module)

  /**
   * Computed once per instance; createDirectories does nothing when the directory already exists,
   * so building several routes reuses the same temp folder.
   */
  protected val baseDir = {
    val p = Paths.get(System.getProperty("java.io.tmpdir"), "elx-cms-preview")
    Files.createDirectories(p)
    p
  }

  /**
   * The html-template path is listed before the "*" pattern, and the catch-all directory handler
   * is listed last.
   */
  def route(user: User) = fromRoutes(List(GravityRoute.path(GET, "html-template/*", RouteHelper.withModUser(module.id)(htmlTemplateRoute)),
                                          GravityRoute.path(GET, "*",               getSeg(user)),
                                          GravityRoute.all(directoryHandler(user))))

  private def directoryHandler(user: User) = new GetFromDirectoryImpl(baseDir.toFile) {
    override def apply(request: GravityRequest) = request.method match {
      case GET =>
        val umpath = request.unmatchedPath.toString
        val path = com.alvator.arch.Path(umpath)
        // The lookup uses the request's Accept-Language; content that cannot be found gives 404.
        loader.content(umpath, getAcceptLanguage(request)) match {
          case Some(bytes) =>
            // The MIME type comes from the file extension; a path without an extension is looked
            // up as "".
            val contentType = Gravity.Header.ContentType(MimeInfo.mimeType(path.extension.getOrElse("")).value)
            val reqType = SnapshotPreviewRoute.buildRequestType(request)
            log.info(s"ext:${path.extension}, Content-Type${contentType.value}, $reqType")
            // The request type is computed again here; reqType above only feeds the log line.
            SnapshotPreviewRoute.buildRequestType(request) match {
              case CMSRequestType.General =>
                Task.now(GravityResponse(Status.OK, Gravity.Headers(contentType), bytes))
              // Found content is still answered with 404 when the path cannot be classified, for
              // example a four-segment path with an unsupported extension.
              case CMSRequestType.Unknown => NotFoundResponseT
              case r: CMSPageRequest =>
                val sId = snapshotId(path)
                log.info(s"snapshotId:$sId")
                r match {
                  case CMSRequestType.Page(_) =>
                    for {
                      // Missing snapshot metadata becomes an empty JSON object, so withCSPHeader
                      // finds no page policies and falls back to "full".
                      json <- snapshotsManager.getBySnapshotId(sId).map(_.getOrElse(Json.obj()))
                      res <- handleHtml(bytes)
                    } yield withCSPHeader(json, r.name, res)
                  case CMSRequestType.PageJS(_)  => handleJS(user, request, bytes)
                  case CMSRequestType.PageCSS(_) => handleCSS(bytes)
                }
            }
          case None => NotFoundResponseT
        }
      // Every method other than GET gets 405.
      case _ => MethodNotAllowedResponseT
    }
  }

  // The parent directory is "/snapshot-<id>": drop the prefix and the leading slash
  def snapshotId(path: com.alvator.arch.Path) =
    // replace removes every occurrence of "snapshot-" in the parent path, not only the leading
    // one.
    SnapshotId(path.parent.toString.replace("snapshot-","").drop(1))

  def withCSPHeader(json: Json, pageName: PageName, res: GravityResponse) = {
    val info   = SnapshotInfo(json)
    val cspMap = info.pageCSPs.map(c => PageName(c.name) -> c.csp).toMap
    // A page without its own entry gets the policy named "full".
    val csp    = cspMap.get(pageName).getOrElse("full")

    val cspHeaderOpt = ContentSecurityPolicy.CSPMap.get(csp)
    // A policy name missing from CSPMap leaves the response without a CSP header.
    cspHeaderOpt.map(res.withHeader).getOrElse(res)
  }

  def handleHtml(body: DataBytes): Task[GravityResponse] = getContentT(body) map (content => GravityResponse.html(processHTML(content)))

  def handleCSS(body: DataBytes): Task[GravityResponse] = getContentT(body) map (content => cssResponse(processCSS(content)))

  def handleJS(user: User, req: GravityRequest, body: DataBytes): Task[GravityResponse] = {
    val lang = getAcceptLanguage(req)
    val elxParameters = CMSManagementModule.getParams(user, lang, isPublic = false)

    // Keys are resolved through lookup(lang) first, and fall back to elxParameters only when the
    // lookup does not define them.
    getContentT(body) map (content => GravityResponse.javascript(processJS(lookup(lang) orElse elxParameters, content)))
  }

  def getContentT(body: DataBytes): Task[String] =
    // All chunks are joined before decoding, so a multi-byte UTF-8 character split across chunks
    // still decodes correctly; the whole body is held in memory.
    body.observable.foldLeftL(Array.emptyByteArray)(Array.concat(_, _)).map(new String(_, StandardCharsets.UTF_8))

  def processHTML(content: String): String =
    // The direction and language placeholders are always filled with ltr and en, whatever language
    // the request asks for.
    content.replace(s"@ELX_CMS_I18N_DIR@", "ltr").replace(s"@ELX_CMS_I18N_LANG@", "en")

  def processCSS(content: String): String =
    HttpResponseHandler.setCustomCSS(HttpResponseHandler.CSSContent())(content)

  def processJS(params: PartialFunction[String, String], content: String) = {
    import HttpResponseHandler._

    val steps =
      List(setCustomScript(ScriptContent())(_),
           setElxParams(params)(_),
           setElxI18N(params)(_),
           setHTMLTemplatePath("cms-management/snapshot-preview/html-template")(_),
           setPageI18N("{}")(_))

    // Each step receives the previous step's output, in list order.
    steps.foldLeft(content)((s, fn) => fn(s))
  }

  def htmlTemplateRoute(user: User) = GravityHelper.seg1 { uuid => req =>
    module.snapshotsManager.getHTMLTemplateInfo(uuid.value) flatMap {
      // The third element of the template info is ignored.
      case Some((ds, html, _)) =>
        HTMLTemplateResponseBuilder.buildResponse(req, "", user, TemplateInfo("", ds, HTML(html)))
      case None => NotFoundResponseT
    }
  }

  def getSeg(user: User) = GravityHelper.seg1 { sId => _ =>
    deploy(user, new SnapshotDeployHandler.Context {
      val snapshotId = SnapshotId(sId.value)
      override def redirectUrl(contentId: String, metadata: Json) = {
        val url = buildRedirect(metadata)
        // For example, contentId "7" and a built url "index.html" give prefix +
        // "/cms-management/snapshot-preview/snapshot-7/index.html", which is then passed through
        // fixURLSlashes.
        ambience.cms.Util.fixURLSlashes(s"$prefix/cms-management/snapshot-preview/snapshot-$contentId/$url")
      }
      // elx-url-prefix uses the same snapshot-<contentId> segment as redirectUrl, and the $$
      // escape makes elx-parameters map to the literal text ${elx-parameters}.
      override def buildSubstitutionMap(contentId: String) = Map(
        "elx-base"       -> Util.snapshotBase,
        "elx-url-prefix" -> s"cms-management/snapshot-preview/snapshot-$contentId",
        "elx-parameters" -> s"$${elx-parameters}"
      )
      def directoryPrefix = ""
    })
  }

  def cssResponse(s: String) = {
    val headers = Gravity.Headers(ContentType("text/css", Some("utf-8")).asHeader)
    val bytes   = DataBytes(s)
    GravityResponse(headers = headers, body = bytes)
  }

}

object SnapshotPreviewRoute extends com.alvator.arch.LoggingHelper2 {
  import CMSRequestType._

  // Four path segments denote a page resource, typed by its extension; anything else is general content
  def buildRequestType(req: GravityRequest): CMSRequestType = req.path.segments.toList match {
    case Nil => Unknown
    // The segment count comes from the full path, while the extension comes from the unmatched
    // path. Only ".html" is stripped from the last segment, so "about.html" gives page "about" but
    // "about.css" keeps the name "about.css".
    case _ if req.path.segments.length == 4 =>
      val pageName = PageName(req.path.segments.reverse.headOption.map(_.value.replace(".html", "")).getOrElse(""))
      com.alvator.arch.Path(req.unmatchedPath.toString).extension match {
        case Some("html") => Page(pageName)
        case Some("css")  => PageCSS(pageName)
        case Some("js")   => PageJS(pageName)
        case Some(_)      => Unknown
        case None         => Unknown
      }
    case _ => General
  }

}
