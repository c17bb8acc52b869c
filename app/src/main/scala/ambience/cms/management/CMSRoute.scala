/*
 * Routes CMS HTTP requests: fixed paths for site preview redirects, datasets, banners and HTML
 * templates, and a catch-all that resolves any other path to a published site by its first
 * segment. A site request is checked against site roles and, for non-public sites, page privileges
 * read from the snapshot JSON. It is then rewritten onto the snapshot's directory. Three-segment
 * paths ending in .html, .css or .js are rendered by HttpResponseHandler with a per-request
 * Context, and other paths are served as files. The companion object classifies rewritten requests
 * and parses snapshot JSON into SnapshotInfo.
 */
package ambience.cms.management

import java.time.Duration

import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.cms.Util.fixURLSlashes
import ambience.cms.management.CMSRequestType.{General, Page, PageCSS, PageJS, Unknown}
import ambience.cms.management.HttpResponseHandler.Context
import ambience.cms.management.resources.BinaryStoreHelper
import ambience.cms.management.sites.SitesManager.Site
import ambience.cms.management.snapshots.SnapshotDeployHandler
import ambience.cms.{PageName, SiteId, SnapshotId, Lenses => L}
import ambience.gravity.ContentSecurityPolicy.CSPMap
import ambience.gravity.GravityHelper.seg1
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import ambience.module.{ProjectConfig, UserDB}
import cats.data.EitherT
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.I18N
import com.alvator.gravity.{Gravity => G}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import CMSRoute._
trait CMSRoute extends HTMLTemplateRoute { this: CMSManagementModule =>
  implicit lazy val exeCxt: Scheduler = Scheduler.global
  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val pc: ProjectConfig = Elixir.get[ProjectConfig]
  lazy val cacheMaxAge: Duration = pc.config.getDuration("ambience.modules.cms-management.cache-control.public.max-age")
  private lazy val getFromDirectory = new CMSGetFromDirectory(projectConfig.WebRootDir, cacheMaxAge)
  /**
   * register() runs before the Elixir lookup so the handler exists when fetched; being lazy, both
   * happen once, on first access.
   */
  lazy val responseHandler: HttpResponseHandler = {
    HttpResponseHandler.register()
    Elixir.get[HttpResponseHandler]
  }

  /**
   * Routes are tried in order, so the catch-all must stay last or it would swallow the prefixed
   * paths; the first entry only logs each request.
   */
  lazy val cmsRoute: Handler = GravitySystem.fromRoutes(List(
    GravityRoute.log(req => log.info(s"cmsRoute request: ${req.unmatchedPath}")),
    GravityRoute.path(GET, "view-site/*", viewSiteSeg),
    GravityRoute.path(GET, "dataset/*", datasetRoute),
    GravityRoute.path("banner/*", GravitySystem.fromRoutes(bannerRoutes)),
    GravityRoute.path(GET, "htpri/*", withModUser(id) { user => htmlTemplatePrivateRoute(user) }),
    GravityRoute.path(GET, "htpub/*", htmlTemplatePublicRoute),
    GravityRoute.all(handleRemaining)
  ))

  /**
   * The first segment is the site id; the user is redirected to prefix plus the URL built by
   * getSiteUrl, or gets a 404 when any lookup step yields nothing.
   */
  def viewSiteSeg: Handler = seg1 { siteId =>
    oAuth2Client.approveWithUser { user => { _ =>
      getSiteUrl(user, siteId.value).map {
        case Some(siteUrl) => TempRedirectResponse(prefix + siteUrl)
        case None => NotFoundResponse("No Published content found for this Site")
      }
    }
    }
  }

  def handleRemaining: Handler = { request =>
    val url = request.unmatchedPath
    handleSiteRequest(url.toString)(site => {
      oAuth2Client.optAuthenticated {
        case Some(user) => { (_: GravityRequest) =>
          // A site with no roles admits any logged-in user; otherwise one enabled user role id
          // must be in site.roles, e.g. site roles [3] and an enabled role 3 pass, while a
          // disabled role 3 fails.
          val hasSiteRole = site.roles.isEmpty || user.roles.filter(_.enabled).exists(r => site.roles.contains(r.id))
          if (hasSiteRole) {
            // If sitesManager returns the site for this user, it is served directly; otherwise it
            // goes through the public-site check.
            val handler = sitesManager.getById(user, SiteId(site.id)).map {
              case Some(_) => siteRequest(site, Some(user))
              case None => publicSiteRequest(site, Some(user))
            }
            handler.flatMap(f => f(request))
          } else UnauthorizedHandler(request)
        }
        case None => publicSiteRequest(site, None)
      }
    }
    )(request)
  }

  /**
   * Non-public sites require oAuth2 approval before serving; public sites are served as is.
   */
  def publicSiteRequest(site: Site, userOpt: Option[User]): Handler = {
    if (site.isPublic) siteRequest(site, userOpt)
    else {
      oAuth2Client.approveWithUser { user => {
        siteRequest(site, userOpt)
      }
      }
    }
  }

  def siteRequest(site: Site, userOpt: Option[User]): Handler = { r =>
    val request = {
      // The request is rewritten as cms/<fileSystemPath>/<rest>, and the first request segment is
      // dropped unless the site is mounted at "/". For example, with fileSystemPath "blog-snapshot-42", "blog/index.html" becomes
      // "cms/blog-snapshot-42/index.html".
      val prefixSegments = if (site.urlPrefix.trim == "/") 0 else 1
      val all = G.Path("cms").segments ++ G.Path(site.fileSystemPath).segments ++ r.unmatchedPath.segments.drop(prefixSegments)
      val path = G.Path.fromRaw(all.map(_.value))
      // Both path and unmatchedPath are replaced so that buildRequestType and getFromDirectory see
      // the rewritten cms/<dir>/... path.
      r.copy(path = path, unmatchedPath = path)
    }

    buildRequestType(site, request) match {

      // The Context is built first; a Left (unauthorized) is returned unchanged, skipping
      // rendering.
      case t: CMSPageRequest => buildContext(request, site, t.name, userOpt).flatMap {
        case Left(res) => Task.now(res)
        case Right(cxt) =>  t match {

          // Only HTML responses receive a Content-Security-Policy header.
          case Page(name)  => responseHandler.buildHtmlResponse(webReply, cxt).map { res => withCSPHeader(name, cxt, res) }
          case PageCSS(name) => responseHandler.buildCSSResponse(webReply, cxt)
          case PageJS(name) => responseHandler.buildJSResponse(webReply, cxt)
        }
      }
      case General => getFromDirectory(request)
      case Unknown => BadRequestResponseT
    }
  }

  def withCSPHeader(pageName: PageName, cxt: Context, res: GravityResponse): GravityResponse = {
    // Pages without a CSP entry use the "full" policy; if CSPMap has no header for the key, the
    // response is left unchanged.
    val csp = cxt.pageCSPMap.get(pageName).getOrElse("full")
    val cspHeaderOpt = CSPMap.get(csp)

    cspHeaderOpt.map { h => res.withHeader(h) }.getOrElse(res)
  }

  /*
    Build name/value maps
      - i18n properties
      - privileges
   */
  def buildContext(req: GravityRequest, site: Site, name: PageName, userOpt: Option[User]): Task[Either[GravityResponse, Context]] =
    // A missing snapshot becomes an empty object, giving no i18n data, no CSPs and no privileges,
    // so every page passes the privilege check.
    snapshotsManager.getById(SnapshotId(site.snapshotId))
      .map(_.getOrElse(Json.obj()))
      .flatMap { snapshot =>
        Task.now(SnapshotInfo(snapshot)).flatMap { info =>
          hasPagePrivilege(info, site, name, userOpt).map { valid =>
            if (valid) {
              val lang = I18N.getAcceptLanguage(req)
              val elxParameters = userOpt.map(u => CMSManagementModule.getParams(u, lang, site.isPublic))
                .getOrElse(CMSManagementModule.getParams(lang, site.isPublic))
              Right(
                Context(userOpt, req, lang, site, req.unmatchedPath, I18N.lookup(lang).orElse(elxParameters),
                  info.i18NCategoryOpt, info.pageI18Map.get(name.value).getOrElse(Nil),
                  info.pageCSPs.map { c => PageName(c.name) -> c.csp }.toMap
                )
              )
            } else Left(UnauthorizedResponse)
          }
        }
      }

  def hasPagePrivilege(info: SnapshotInfo, site: Site, pageName: PageName, userOpt: Option[User]): Task[Boolean] = {
    // Strips ".html" so page "about.html" matches a privilege entry named "about".
    val name = pageName.value.replace(".html", "")

    userOpt match {
      // Anonymous visitors and public sites skip the privilege check.
      case Some(user) => if (site.isPublic) Task.now(true) else userHasPrivilege(user, info, name)
      case None => Task.now(true)  // not logged in
    }
  }

  def userHasPrivilege(user: User, info: SnapshotInfo, name: String): Task[Boolean] =
    // Only entries with a non-blank privilege count, and a page with none is allowed; otherwise
    // the user's privilege names are mapped to ids via userDB, e.g. required "p7", user holding
    // "editor", DB entry (id "p7", name "editor") gives true.
    info.pagePrivileges.filter(_.privilege.trim.nonEmpty).find(_.name == name) match {
      case Some(priv) =>
        userDB.getPrivileges.toListL.map { privs =>
          privs.filter(p => user.privileges.contains(p.name)).map(_.id).contains(priv.privilege)
        }
      case None => Task.now(true)
    }

  /**
   * A lookup failure is logged and answered with 404; a resolved site, with its fileSystemPath
   * set, is passed to innerRoute.
   */
  def handleSiteRequest(url: String)(innerRoute: Site => Handler): Handler = { request =>
    buildSiteInfo(url).flatMap {
      case Left(msg) =>
        log.error(msg)
        NotFoundResponseT

      case Right(info) => innerRoute(info)(request)
    }
  }

  /**
   * EitherT stops at the first Left, so the path is only computed for a found site.
   */
  def buildSiteInfo(url: String): Task[Either[String, Site]] = (for {
    siteInfo <- EitherT(lookupSite(url).map(_.toRight("Site not available1")))
    path     <- EitherT(getFileSystemPath(siteInfo))
  } yield siteInfo.copy(fileSystemPath = path)).value

  /**
   * For site "blog" whose snapshot JSON holds id 42 this yields "blog-snapshot-42"; a missing
   * snapshot or id gives Left.
   */
  def getFileSystemPath(site: Site): Task[Either[String, String]] = (for {
    snapshot <- OptionT(snapshotsManager.getById(SnapshotId(site.snapshotId)))
    sid      <- OptionT(Task.now(L.SnapshotId.getOption(snapshot).map(SnapshotId(_))))
  } yield site.name + "-snapshot-" + sid.value).value.map {
    case Some(p) => Right(p)
    case None => Left("Site not available2")
  }

  /**
   * Any absent step yields None; the site's snapshot id loads the snapshot, whose own id then keys
   * the deployed metadata in the binary store.
   */
  def getSiteUrl(user: User, siteId: String): Task[Option[String]] = (for {
    site       <- OptionT(sitesManager.getById(user, SiteId(siteId)))
    siteUrl    <- OptionT(Task.now(L.SiteUrlPrefix.getOption(site)))
    sid        <- OptionT(Task.now(L.SnapshotId.getOption(site).map(SnapshotId(_))))
    snapshot   <- OptionT(snapshotsManager.getById(sid))
    sid        <- OptionT(Task.now(L.SnapshotId.getOption(snapshot)))
    metadata   <- OptionT(BinaryStoreHelper.getMetadata(LocationId(SnapshotDeployHandler.STORE), ContentId(sid)))
    url        <- OptionT(Task.now(buildUrl(siteUrl, metadata)))
  } yield url).value

  /**
   * Always returns Some; e.g. siteUrl "blog", prefix "en", start page "index.html" gives
   * "/cms/blog/en/index.html", and an empty prefix gives "/cms/blog/index.html".
   */
  def buildUrl(siteUrl: String, metadata: Json): Option[String] = {
    val urlPrefix = L.URLPrefix.getOption(metadata).getOrElse("")
    val startPage = L.StartPage.getOption(metadata).getOrElse("")
    val url = if (urlPrefix.nonEmpty) s"$urlPrefix/$startPage" else s"$startPage"

    Some(fixURLSlashes(s"/cms/$siteUrl/$url"))
  }

  // Matches the first path segment against the site URL prefixes, falling back to the site mounted at "/"
  def lookupSite(url: String): Task[Option[Site]] = {
    // "/blog/index.html" yields "blog".
    val reqUrlPrefix = url.stripPrefix("/").trim().takeWhile(_ != '/')

    sitesManager.getIdSiteMap().map { mapping =>
      log.info(s"lookupSite($url) with mappings: $mapping")

      // The site mounted at "/" is the fallback when no named prefix matches.
      val noUrlPrefixSite = mapping.find {
        case (_, site) => site.urlPrefix.trim == "/"
      }.map(_._2)

      mapping.find {
        case (_, site) =>
          val urlPrefix = site.urlPrefix.stripPrefix("/").trim()
          // A prefix that is empty after stripping "/" never matches directly, so the "/" site is
          // reached only through the fallback.
          if (urlPrefix.isEmpty) false
          else reqUrlPrefix == urlPrefix
      }.map(_._2).orElse(noUrlPrefixSite)
    }
  }
}

object CMSRoute {
  /**
   * Exactly three segments (cms, directory, file) mean a page asset named by the last segment
   * without ".html" and typed by the path's ending; other non-empty paths are plain files.
   */
  def buildRequestType(site: Site, req: GravityRequest): CMSRequestType =
    req.path.segments.toList match {
      case Nil => Unknown
      case _ :: _ :: _ :: Nil =>
        val pageName = PageName(req.path.segments.reverse.headOption.map(_.value.replace(".html", "")).getOrElse(""))
        val pathStr = req.unmatchedPath.toString
        if (pathStr.endsWith(".html")) Page(pageName)
        else if (pathStr.endsWith(".css")) PageCSS(pageName)
        else if (pathStr.endsWith(".js")) PageJS(pageName)
        else Unknown
      case _ => General
    }

  final case class PagePrivilege(name: String, privilege: String)
  object PagePrivilege {
    /**
     * Yields None unless both name and privilege are present, so incomplete entries are dropped.
     */
    def apply(json: Json): Option[PagePrivilege] = for {
      n <- L.Name.getOption(json)
      p <- L.Privilege.getOption(json)
    } yield PagePrivilege(n, p)
  }

  final case class PageCSP(name: String, csp: String)
  object PageCSP {
    /**
     * Yields None unless both name and csp are present.
     */
    def apply(json: Json): Option[PageCSP] = for {
      n <- L.Name.getOption(json)
      p <- L.CSP.getOption(json)
    } yield PageCSP(n, p)
  }

  /**
   * Per-snapshot settings used by buildContext: i18n category, i18n keys per page, page privileges
   * and page CSP names.
   */
  final case class SnapshotInfo(
     i18NCategoryOpt: Option[String],
     pageI18Map: Map[String, List[String]],
     pagePrivileges: List[PagePrivilege],
     pageCSPs: List[PageCSP]
    )
  object SnapshotInfo {
    def apply(json: Json): SnapshotInfo = {
      // A blank category is treated as absent.
      val i18nCategoryOpt = L.I18nCategory.getOption(json) match {
        case Some(s) => if (s.trim.isEmpty) None else Some(s)
        case None => None
      }
      val pObj = L.I18nProperties.getOption(json).getOrElse(Json.obj())
      val pI18nMap = pObj.asObject match {
        case Some(obj) => obj.toMap.map {
          // Non-array values give an empty list and non-string elements become "".
          case (k, v) => k -> v.asArray.map(_.toList.map(_.asString.getOrElse(""))).getOrElse(Nil)
        }
        case None => Map[String, List[String]]()
      }

      // Entries that fail to parse or have blank names are discarded.
      val ps = L.PagePrivileges.getOption(json).getOrElse(Vector.empty).flatMap(PagePrivilege.apply).toList
        .filter(_.name.trim.nonEmpty)
      val pCSPs = L.PageCSPs.getOption(json).getOrElse(Vector.empty).flatMap(PageCSP.apply).toList
        .filter(_.name.trim.nonEmpty)

      SnapshotInfo(i18nCategoryOpt, pI18nMap, ps, pCSPs)
    }

  }
}
