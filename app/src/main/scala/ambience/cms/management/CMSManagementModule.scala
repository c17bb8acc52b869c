/*
 * Serves the CMS management web pages and APIs, declares the privileges they use, and starts an
 * auto-redeploy task as soon as an instance is built. The class mixes in many route and helper
 * traits and gathers their per-user handlers into one route list. Every entry in that list except
 * the code loader's own route is wrapped in withModUser with the module id. The companion object
 * holds the id, a shared code loader and the JavaScript launcher template, and builds parameter
 * lookups with or without a user.
 */
package ambience
package cms
package management

import com.alvator.api.AuditAPI._
import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.gravity._
import com.alvator.mongodb._
import com.alvator.webserver._
import com.alvator.webserver.WebServerFormats._

import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute.{ path, pathOnly, pathPrefix }
import spray.json._

import monix.eval._

import module._
import UserDB.User
import PrivilegeSupplier.Privilege
import ExtraRouteSupplier.ExtraRoute
import RouteHelper.{avatar, buildIndexHtml, lookup, withModUser}

@SuppressWarnings(Array("org.brianmckenna.wartremover.warts.NonUnitStatements"))
class CMSManagementModule(
  val   projectConfig: ProjectConfig,
  val   oAuth2Client:  CustomOAuth2Client,
  val   mongoDB:       MongoDB,
  val   auditAppender: AuditAppender,
  val   webReply:      WebReply)
extends Module with ExtraRouteSupplier
with            LoggingHelper2
with            ExportRoute
with            ResourceSaver
with            StructureUpdater
with            StructureSaver
with            ImportRunner
with            ImportRoute
with            GroupsRoute
with            PagesRoute
with            TemplatesRoute
with            SnapshotsRoute
with            SitesRoute
with            ResourcesRoute
with            HTMLTemplateRoute
with            CMSRoute
with            DatasetRoute
with            BannerRoute
with            PrivilegeSupplier {

  import CMSManagementModule.{ Logic, codeLoader }

  val id = CMSManagementModule.id
  val name = "CMS Management"
  /**
   * Relative to the web root, for example "cms-management/index.html".
   */
  val url = s"${CMSManagementModule.id}/index.html"

  // Runs once for each instance, during construction; nothing here waits for the task or looks at
  // its result.
  new AutoPublishHelper(this)
  .runAutoRedeploy()
  .runAsyncAndForget(exeCxt)

  lazy val AuditComponent = Component(id, "main")
  /**
   * Read lazily from the Elixir registry rather than from the projectConfig constructor argument.
   */
  lazy val prefix = Elixir.get[ProjectConfig].WebURL

  /**
   * Each Privilege pairs a name with the description shown to administrators.
   */
  def requiredPrivileges =
    List(
      Privilege("mod-cms-group",  "Allowed to view CMS Groups"),
      Privilege("mod-cms-group-edit", "Allowed to add and edit CMS Groups metadata (eg. role access)"),
      Privilege("mod-cms-site",  "Allowed to view CMS Sites"),
      Privilege("mod-cms-site-edit", "Allowed to add and edit CMS Site metadata (eg. role access)"),
      Privilege("mod-cms-site-publish", "Allowed to publish a Snapshot to a CMS Site"),
      Privilege("mod-cms-snapshot", "Allowed to preview CMS Snapshots"),
      Privilege("mod-cms-snapshot-edit", "Allowed to add and edit CMS Snapshot metadata (eg. role access)"),
      Privilege("mod-cms-snapshot-approve", "Allowed to approve a CMS Snapshots")
    )

  lazy val snapshotPreviewRoute = new SnapshotPreviewRoute(this)
  lazy val snapshotPublishRoute = new SnapshotPublishRoute(this)

  /**
   * Returns a request handler, so the lookup is rebuilt for each request from that request and the
   * given user. lift turns the partial lookup into a function that returns an Option, and
   * substitute receives that function.
   */
  def indexLauncher(template: Template, user: User) =
    (request: GravityRequest) => {
      val lookupFn = lookup(codeLoader, user, request)

      Task(GravityResponse.javascript(template.substitute(lookupFn.lift)))
    }

  /**
   * Lazy, so the list below is only assembled on first use of route.
   */
  lazy val route = GravitySystem.fromRoutes(routes)

  /**
   * index.html matches with path, while elx-launcher.js matches with pathOnly. csp is a GET-only
   * prefix, and codeLoader.route comes last with no user check.
   */
  lazy val routes = List(
    path(GET, "index.html")       {  withModUser(id) { user => buildIndexHtml(codeLoader, id, user) } },
    pathOnly(GET, "elx-launcher.js") { withModUser(id) { user => indexLauncher(Logic, user) } },
    pathPrefix("groups")          {  withModUser(id) { user => groupsRoute(user) } },
    pathPrefix("pages")           {  withModUser(id) { user => pagesRoute(user) } },
    pathPrefix("templates")       {  withModUser(id) { user => templatesRoute(user) } },
    pathPrefix("snapshots")       {  withModUser(id) { user => snapshotsRoute(user) } },
    pathPrefix("sites")           {  withModUser(id) { user => sitesRoute(user) } },
    pathPrefix("resources")       {  withModUser(id) { user => resourcesRoute(user) } },
    pathPrefix("snapshot-preview"){  withModUser(id) { user => snapshotPreviewRoute.route(user) } },
    pathPrefix("snapshot-publish"){  withModUser(id) { user => snapshotPublishRoute.route(user) } },
    pathPrefix(GET,  "csp")       {  withModUser(id) { user => CSPRoute.route(user) } },
    codeLoader.route
  )

  /**
   * Registers cmsRoute under the "cms" segment through ExtraRouteSupplier, kept apart from routes.
   */
  lazy val extraRoutes = List(ExtraRoute(Segment("cms"), cmsRoute))
}

object CMSManagementModule {
  val id = "cms-management"

  lazy val projectConfig = Elixir.get[ProjectConfig]
  lazy val codeLoader = CodeLoaderHelper.codeLoader

  /**
   * The user variant also passes avatar through to CMSElxParameters.
   */
  def getParams(user: User, language: String, isPublic: Boolean): PartialFunction[String, String] =
    CMSElxParameters.lookup(
      projectConfig,
      user,
      avatar,
      CMSManagementModule.codeLoader,
      language,
      isPublic
    )

  def getParams(language: String, isPublic: Boolean): PartialFunction[String, String] =
    CMSElxParameters.lookup(
      projectConfig,
      CMSManagementModule.codeLoader,
      language,
      isPublic
    )
  /**
   * In this s-interpolated string "$$" becomes a literal "$". The template therefore holds the
   * placeholders ${i18n:ui,cms-mime-types,cms} and ${elx-parameters} for substitute, and the
   * jQuery call $(document).ready.
   */
  val Logic = Template(s"""
      |elx = {};
      |elx.i18n = $${i18n:ui,cms-mime-types,cms};
      |elx.parameters = $${elx-parameters};
      |$$(document).ready(function() { new ManagementFrame(); } );
      |""".stripMargin
  )
}
