/*
 * Serves the CMS designer web UI to users who hold the module privilege. Every route is wrapped in
 * withModUser(id), so handlers receive the resolved User. It builds the designer index page and a
 * JavaScript launcher for the page or template designer, and passes design, page, template, CSP
 * and dataset requests to their own routes. Theme text files are read by a name resolved under the
 * request path. Stored resources are found by a key built from the URL segments, and their bytes
 * are then fetched from the binary store.
 */
package ambience.cms.designer

import com.alvator.gravity.Gravity._
import ambience.module.UserDB.User
import cats.data.OptionT
import cats.instances.option._
import com.alvator.api.AuditAPI
import ambience.api.BinaryStore.{ContentId, LocationId}
import com.alvator.arch
import arch.param.Template
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity
import com.alvator.gravity.{
  GravityRequest,
  GravityResponse,
  GravityRoute,
  GravitySystem
}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{Avatar, WebReply}
import io.circe.Json
import ambience.cms.{CodeLoaderHelper, CSPRoute, Lenses, ThemedFileSystemHelper}
import ambience.cms.db.ResourceCodex
import ambience.gravity.GravityHelper._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper.withModUser
import ambience.module._
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Paths

import ambience.gravity.ContentSecurityPolicy
import ambience.module.CustomOAuth2Client
import monix.eval.Task
import monix.execution.Scheduler

class CMSDesignerModule(val oAuth2Client: CustomOAuth2Client,
                        val mongoDB: MongoDB,
                        val auditAppender: AuditAPI.AuditAppender,
                        val webReply: WebReply)
    extends Module
    with PrivilegeSupplier
    with LoggingHelper2 {
  import CMSDesignerModule.{Logic, getResource}
  import io.circe.syntax._
  import Json.{fromFields, fromValues}

  val id   = CMSDesignerModule.id
  val name = "CMS Designer"
  val url  = ""

  val EmptyArray = fromValues(Nil)
  val EmptyObject = fromFields(Nil)

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  override def requiredPrivileges: List[Privilege] =
    List(
      Privilege("mod-cms-group-edit",
                "Allowed to edit CMS Groups, Pages, Templates and Resources"))

  lazy val codeLoader = CMSDesignerModule.codeLoader

  lazy override val route: Handler =
    GravitySystem.fromRoutes(
      List(
        GravityRoute.path("*/*/index.html", withModUser(id)(buildIndexHtml)),
        GravityRoute.path(GET,
                          "*/*/elx-launcher.js",
                          withModUser(id)(indexLauncher(Logic))),
        codeLoader.route,
        GravityRoute.pathPrefix("design", withModUser(id)(DesignRoute.route)),
        GravityRoute.pathPrefix("page", withModUser(id)(PageRoute.route)),
        GravityRoute.pathPrefix("template", withModUser(id)(TemplateRoute.route)),
        GravityRoute.pathPrefix("content", withModUser(id)(contentRoute)),
        GravityRoute.pathPrefix("csp", withModUser(id)(CSPRoute.route)),
        GravityRoute.path(GET, "resource-list", withModUser(id)(getResourceList)),
        GravityRoute.path(GET, "datasets", withModUser(id)(DatasetRoute.getDatasets)),
        GravityRoute.path(GET, "html-template/*/*/*", withModUser(id)(getHTMLTemplate)),
        GravityRoute.path(GET, "*/*/*", withModUser(id)(getSeg3)),
        GravityRoute.path(GET, "*/*/*/*", withModUser(id)(getSeg4))
      )
    )

  def buildIndexHtml(user: User): Handler =
    seg2 { (dt, uuid) => req =>
      // Only the exact segment "template" selects the template designer; "page" or any other value
      // falls back to "Page".
      val designerType = if (dt.value == "template") "Template" else "Page"
      val lookup = Map("id" -> uuid.value,
                       "designerType" -> designerType,
                       "path" -> dt.value)
      RouteHelper.buildIndexHtml(CMSDesignerModule.codeLoader, id, lookup, user)(req)
        .map(withCSPHeader)
    }

  /**
   * When CSPMap has no "full" entry, the response is returned unchanged.
   */
  def withCSPHeader(res: GravityResponse): GravityResponse = {
    val cspHeaderOpt = ContentSecurityPolicy.CSPMap.get("full")
    cspHeaderOpt.map(res.withHeader(_)).getOrElse(res)
  }

  def indexLauncher(template: Template)(user: User): Handler =
    seg2 { (dt, uuid) => req =>
      val designerType = if (dt.value == "template") "Template" else "Page"
      // The two local keys take precedence, and any other placeholder, such as i18n or
      // elx-parameters, is resolved by RouteHelper.lookup. The lift turns this into a String =>
      // Option lookup for Template.substitute.
      val extras =
        Map("id" -> jsStringEscape(uuid.value), "designerType" -> designerType)
          .orElse(RouteHelper.lookup(CMSDesignerModule.codeLoader, user, req)) // need to fallback to general parameters
      Task(GravityResponse.javascript(template.substitute(extras.lift)))
    }

  private def jsStringEscape(s: String): String =
    s.flatMap { c =>
      if ((c.isLetterOrDigit && c < 128) || c == '-' || c == '_') c.toString
      else "\\u%04x".format(c.toInt)
    }

  def contentRoute(user: User): Handler =
    GravitySystem.fromRoutes(
      List(GravityRoute.all(withModUser(id)(getContent))))

  /**
   * Resolves parameter n against the normalized unmatched path. With base themes/x and n
   * ../../etc, the path normalizes to etc, which is outside the base, so the request gets 400. A
   * base that itself starts with ".." is also rejected. A missing n gets 400, a Left from the file
   * helper becomes 400 with its message, and bytes are decoded as UTF-8 text.
   */
  def getContent(user: User): Handler = request => {
    request.parameters.get("n") match {
      case Some(name) =>
        val url  = request.unmatchedPath
        val base = Paths.get(url.toString).normalize
        val path = base.resolve(name).normalize
        if (base.startsWith("..") || !path.startsWith(base))
          BadRequestResponseT("invalid url parameter 'n'")
        else
          ThemedFileSystemHelper.getBytes(path).map {
            case Left(msg)    => BadRequestResponse(msg)
            case Right(bytes) => GravityResponse.text(new String(bytes, UTF_8))
          }

      case None => BadRequestResponseT("missing url parameter 'n'")
    }
  }

  def getResourceList(user: User): Handler = request => {
    // Collects every ct value, possibly none, as the MIME types to filter on.
    val mimeTypeList = request.parameters.getAll("ct")
    ResourceCodex.getResourcesByContentType(user, mimeTypeList).map { list =>
      GravityResponse.json(list.asJson)
    }
  }

  def getSeg3(user: User): Handler =
    seg3 { (folder, store, name) => req =>
      // The folder segment is ignored. Store img and name logo.png give the key img__logo.png,
      // with a double underscore.
      getResource(user, store.value, s"${store.value}__${name.value}")
    }

  def getSeg4(user: User): Handler =
    // Joins with single underscores, so store img, category icons and name x.png give
    // img_icons_x.png.
    seg4 { (folder, store, category, name) => req =>
      getResource(user,
                  store.value,
                  s"${store.value}_${category.value}_${name.value}")
    }

  def getHTMLTemplate(user: User): Handler =
    seg3 { (mode, id, uuid) => req =>
      HTMLTemplateHelper.getHTMLTemplate(
        req,
        user,
        HTMLTemplateHelper.Mode(mode.value, id.value),
        uuid.value)
    }
}

object CMSDesignerModule {
  val id = "cms-designer"

  // Looks up the resource record, then serves its stored bytes with the recorded content type
  def getResource(user: User,
                  store: String,
                  storeCategoryName: String): Task[GravityResponse] = {

    // Each step short-circuits on None: a missing record, content id, content type or stored bytes
    // all end in the NotFound branch below.
    val res = for {
      json <- OptionT(ResourceCodex.getResource(user, storeCategoryName))
      contentId <- OptionT(Task.now(Lenses.ContentId.getOption(json)))
      ct <- OptionT(Task.now(Lenses.ContentType.getOption(json)))
      bytes <- OptionT(
        ResourceCodex.getContentFromBinaryStore(LocationId(store),
                                                ContentId(contentId)))
    } yield (ct, bytes)

    res.value map {
      case Some((mimeType, bytes)) =>
        val contentType = Gravity.Header.ContentType(mimeType)
        val headers     = Gravity.Headers(contentType)
        GravityResponse(body = DataBytes(bytes), headers = headers)
      case None => NotFoundResponse()
    }
  }

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  lazy val codeLoader = CodeLoaderHelper.codeLoader

  lazy val avatar = new Avatar(projectConfig)

  def getParams(user: User, req: GravityRequest) =
    RouteHelper.lookup(codeLoader, user, req)

  /**
   * The placeholders are filled by indexLauncher. ${id} sits inside double quotes, which is why it
   * is escaped there, and ${designerType} selects either PageFrameLoader or TemplateFrameLoader.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,cms-designer};
      |elx.parameters = ${elx-parameters}
      |new ${designerType}FrameLoader("${id}");
      |""".stripMargin)
}
