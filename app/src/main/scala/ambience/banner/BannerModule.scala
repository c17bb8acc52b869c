/*
 * Serves the banner feature: the module registers itself and starts the licence-expiry banner when
 * it is constructed, then exposes its pages and actions through Gravity routes. The index page and
 * launcher script require the module privilege. The current, dismiss and snooze actions only need
 * a signed-in user, and they delegate to BannerManager and BannerStatus. The other components are
 * lazy, so each is built the first time a route touches it.
 */
package ambience
package banner

import module.*, RouteHelper.*, UserDB.User
import codex.*
import gravity.GravityHelper.*
import framework.*

import com.alvator.api.AuditAPI.Component
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}, Gravity.*, GravityRoute.*
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import monix.execution.Scheduler

//======================================================================================================================

class BannerModule(projectConfig: ProjectConfig, val codexDB: CodexDB) extends Module with LoggingHelper2:

  //--------------------------------------------------------------------------------------------------------------------
  // Component Initialization
  //--------------------------------------------------------------------------------------------------------------------

  val id   = "banner"
  val name = "Banners"
  val url  = s"$id/index.html"

  /**
   * Scheduler used by the asynchronous banner lookups and status updates started from this module.
   */
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  // Both calls run inside the constructor, so JSLogic, a strict val declared further down, is
  // still null while they execute.
  Elixir.registerInstance(this)
  LicenceExpiryBanner.run()

  //--------------------------------------------------------------------------------------------------------------------
  // Components
  //--------------------------------------------------------------------------------------------------------------------

  lazy val bannerManager     = BannerManager(this)
  /**
   * Uses the same privilege name as canWrite, "mod-banner" when id is "banner".
   */
  lazy val docRouteForBanners = UUIDDocumentRoute(bannerManager, s"mod-$id")
  lazy val codeLoaderOptions = new CodeLoader.Options:
    // With id "banner" this resolves to js/elx-banner-client-fastopt.js under WebRootDir.
    def WebScript  = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  lazy val codeLoader = DynamicCodeLoader(codeLoaderOptions)

  /**
   * For id "banner" a user can write only if their privileges contain exactly "mod-banner".
   */
  def canWrite(user: User): Boolean = user.privileges.contains(s"mod-$id")

  lazy val AuditComponent = Component(id, "main") // For auditing from this module.

  //--------------------------------------------------------------------------------------------------------------------
  // Routes
  //--------------------------------------------------------------------------------------------------------------------

  lazy val route: Handler = GravitySystem.fromRoutes( routes )

  lazy val routes = List(
    path("index.html") { withModUser(id) { user => buildIndexHtml(codeLoader, id, user) } },
    pathOnly(GET, "elx-launcher.js") { withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user) } },

    path("current") { RouteHelper.withUser { user => current(user) } },
    pathPrefixOnly(POST, "dismiss") { RouteHelper.withUser { user => dismiss(user) } },
    pathPrefixOnly(POST, "snooze")  { RouteHelper.withUser { user => snooze(user) } },

    pathPrefix("bulk") { MyBulkRoute.handler },

    codeLoader.route,
    all { withModUser(id) { user => docRouteForBanners.route(user).handler } },
  )

  def current(user: User): Handler = _ =>
    // Turns the list of banners that apply to this user into a JSON response.
    bannerManager.getCurrentBanners(user).map( GravityResponse.json(_) )

  /**
   * The banner id comes from the path segment after the prefix, so POST dismiss/abc dismisses
   * banner "abc".
   */
  def dismiss(user: User): Handler = seg1 { bannerId => _ =>
    log.info(s"User ${user.name} has dismissed banner ${bannerId.value}")
    // The status update's result is discarded and an empty response is sent once it completes.
    BannerStatus.dismiss(this, user, bannerId.value).as( GravityResponse() )
  }

  def snooze(user: User): Handler = seg2 { (bannerId, hoursSeg) => _ =>
    // "12" parses to Some(12), but "1.5" or "abc" gives None. A negative value such as "-3" still
    // parses and is passed through unchanged.
    hoursSeg.value.toIntOption match
      case Some(hours) =>
        log.info(s"User ${user.name} has snoozed banner ${bannerId.value} for $hours hours")
        BannerStatus.snooze(user, bannerId.value, hours).as( GravityResponse() )

      case None =>
        log.warn(s"User ${user.name} invalid snooze hours ${hoursSeg.value} is not an integer")
        // A non-integer hours value gets a bad-request response, and no status is changed.
        BadRequestResponseT(s"Invalid parameter 'hours'")
  }

  //--------------------------------------------------------------------------------------------------------------------
  // JavaScript Launcher
  //--------------------------------------------------------------------------------------------------------------------

  val JSLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,banner};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

//======================================================================================================================
