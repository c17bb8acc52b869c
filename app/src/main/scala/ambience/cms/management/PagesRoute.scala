/*
 * Serves the CMS page-management HTTP routes: adding a page (blank or copied from stored content),
 * uploading page files or zips into an existing group, listing a group's pages and the available
 * privileges, and redirecting to a page's runtime URL. pagesRoute joins fixed paths with the
 * routes produced by pagesRouteBuilder, whose add handler is overridden here. Page JSON is built
 * from blankPage and edited through lists of Add/Remove actions passed to run before being saved
 * through docRoute. The self-type means the trait can only be mixed into a CMSManagementModule.
 */
package ambience
package cms
package management

import ambience.cms.management.pages.{PageBulkRoute, PageUploadHandler, PagesManager}
import ambience.framework.UUIDDocumentRoute2
import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import cats.data.OptionT
import com.alvator.coredata.JsonProcessor._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravitySystem._
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute}
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task
import org.owasp.encoder.Encode

object PagesRoute {
  /**
   * Written into the "version" field of every page built by blankPage.
   */
  val version: Int = 1

  final case class PagesUploadStructure(contentVersion: Int, name: String, group: String, urlPageName: String,
                                        template: String, owner: String, access: Json, enabled: Boolean)
}

trait PagesRoute {
  this: CMSManagementModule =>

  import JsonUtils._

  /**
   * The manager, document route and builder are lazy, so each is built on first access rather than
   * while the trait is being initialised.
   */
  lazy val pagesManager: PagesManager = new PagesManager(this)
  lazy val pagesDocRoute             = new UUIDDocumentRoute2(pagesManager, "mod-cms-group-edit")
  /**
   * blankPage is passed as the builder's blank-page function, and the last argument returns
   * Right(()) for any input.
   */
  lazy val pagesRouteBuilder: RouteBuilder = new RouteBuilder(pagesManager, pagesDocRoute, new PageBulkRoute(groupsManager), blankPage, _ => Right(())) {
    override def handleAdd(user: User, json: Json, language: I18N.Language): Task[GravityResponse] = {
      val params =
        // Each of the eight fields must be present and be a string, or the whole result is None;
        // copyFrom must be sent even when empty.
        for {
          group <- json.hcursor.downField("group").as[String].toOption.map(GroupId(_))
          urlPageName <- json.hcursor.downField("urlPageName").as[String].toOption
          name <- json.hcursor.downField("name").as[String].toOption.map(Name(_))
          copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(Id(_))
          template <- json.hcursor.downField("template").as[String].toOption
          privilege <- json.hcursor.downField("privilege").as[String].toOption
          csp <- json.hcursor.downField("csp").as[String].toOption
          urlMapping <- json.hcursor.downField("urlMapping").as[String].toOption
        } yield (group, name, urlPageName, copyFrom, template, privilege, csp, urlMapping)

      params match {
        // GroupId, Name and Id are used here as extractors to unwrap the raw strings.
        case Some((GroupId(group), Name(name), urlPageName, Id(copyFrom), template, privilege, csp, urlMapping)) =>
          // An empty copyFrom starts from a blank page, otherwise the given content is copied
          (if (copyFrom.isEmpty) {
            Task.now(updatePage(blankJsonFn(user, Name(name)), group, urlPageName,
              template, privilege, csp, urlMapping))
          } else {
            // A found document goes through copyWithGroup; a missing one is logged and replaced by
            // a blank page. On this copy path updatePage is not applied, so the request's
            // template, privilege, csp and urlMapping are not written; only urlPageName is set
            // afterwards.
            docManager.get(user, copyFrom).map(_.map(copyWithGroup(user, name, group)).getOrElse {
              log.warn(s"Can't locate Content ${Id(copyFrom)}, using blank"); blankJsonFn(user, Name(name))
            })
          }) flatMap { cmsJson => docRoute.save(user, updatePageName(cmsJson, urlPageName)) }

        case None =>
          log.warn(s"Unable to add - bad json: ${json.noSpaces}")
          Gravity.BadRequestResponseT("Bad json")
      }
    }

    // Drops the source _id and sets name, group and owner to the caller's values. It returns a
    // function so it can be mapped over the Option from docManager.get.
    def copyWithGroup(user: User, name: String, groupId: String): Json => Json = {
      val actions = List(
        Remove(JsonPath("_id")),
        Add(None, "name", Json.fromString(name)),
        Add(None, "group", Json.fromString(groupId)),
        Add(None, "owner", Json.fromString(user.id))
      )

      json => run(actions, json)
    }
  }

  def pagesRoute(user: User): Gravity.Handler = fromRoutes(List(
    GravityRoute.path("view-page/*/*") { viewPageSeg2(user) },
    GravityRoute.path(Gravity.GET, "group/*") { getGroupSeg(user) },
    GravityRoute.path(Gravity.GET, "privileges") { getPrivilegesSeg(user) },
    GravityRoute.path(Gravity.POST, "upload") { postPageUpload(user) },
    GravityRoute.path(Gravity.POST, "upload-zip") { postPageUploadZip(user) },
    GravityRoute.pathPrefix(Gravity.GET, "csp") { CSPRoute.route(user) }
  ) ++ pagesRouteBuilder.gravityRoutes(user))

  /**
   * The group form parameter must name a group that getById finds; otherwise the reply is 400 and
   * no upload handler is created.
   */
  def postPageUpload(user: User): Gravity.Handler = req => {
    req.formParameter("group") match {
      case Some(grp) =>
        groupsManager getById(GroupId(grp)) flatMap {
          case Some(_) => new PageUploadHandler(pagesManager, grp).postUpload(user)(req)
          case None    => BadRequestResponseT(s"Group:$grp not found")
        }
      case None      =>
        BadRequestResponseT(s"Group parameter not found")
    }
  }

  /**
   * Same group check as postPageUpload, but hands the request to the zip upload handler.
   */
  def postPageUploadZip(user: User): Gravity.Handler = req => {
    req.formParameter("group") match {
      case Some(grp) =>
        groupsManager getById(GroupId(grp)) flatMap {
          case Some(_) => new PageUploadHandler(pagesManager, grp).postUploadZip(user)(req)
          case None    => BadRequestResponseT(s"Group:$grp not found")
        }
      case None      =>
        BadRequestResponseT(s"Group parameter not found")
    }
  }

  def viewPageSeg2(user: User): Gravity.Handler =
    GravityHelper.seg2 { (group, name) => _ =>
      getPageUrl(user, GroupId(group.value), name.value) map {
        case Some(pageUrl) =>
          // The redirect target is prefix followed by the path built by getPageUrl.
          val headers: Headers = Headers(Header.Location(prefix + pageUrl))
          // 307 is a temporary redirect that keeps the request method and body.
          GravityResponse(Status(307), headers)
        case None          => Gravity.NotFoundResponse(s"No Page found for name=${ name.value }")
      }
    }

  def getGroupSeg(user: User): Gravity.Handler = GravityHelper.seg1 { groupId => _ => {
    pagesManager.getByGroup(user, GroupId(groupId.value)) map {
      // Each page is rendered compactly and joined inside brackets, so two pages give
      // "[{...},{...}]" and none gives "[]".
      res => GravityResponse json res.map(_.noSpaces).mkString("[", ",", "]")
    }
  }}

  /**
   * The user argument is not passed on; the privilege list is the same for every caller.
   */
  def getPrivilegesSeg(user: User): Gravity.Handler = _ => {
    pagesManager.getPrivileges map {
      res => GravityResponse json res.map(_.noSpaces).mkString("[", ",", "]")
    }
  }

  /**
   * Each OptionT step short-circuits, so a missing page, an incomplete page JSON, a missing group
   * or a group without a name all give None. Example: group name "My Site", urlPageName "home",
   * version 3 gives "/cms-runtime/My%20Site/home-v3.html", with the group name URI-encoded before
   * fixURLSlashes tidies the slashes.
   */
  def getPageUrl(user: User, groupId: GroupId, name: String): Task[Option[String]] = {
    (for {
      page <- OptionT(pagesManager.getByGroupName(groupId, name) map {
        case Some(json) => toPage(json)
        case None       => None
      })
      group <- OptionT(groupsManager.getById(user, GroupId(page.group)))
      grpName <- OptionT(Task.now(Lenses.Name.getOption(group) map Encode.forUriComponent))
    } yield ambience.cms.Util.fixURLSlashes(s"/cms-runtime/$grpName/${page.urlPageName}-v${page.version}.html")
    ).value
  }

  /**
   * All five lenses must match or the result is None; the two Page fields not read from the JSON
   * are filled with empty strings.
   */
  def toPage(json: Json): Option[Page] = for {
    id <- Lenses._Id.getOption(json)
    name <- Lenses.Name.getOption(json)
    version <- Lenses.ContentVersion.getOption(json)
    pageName <- Lenses.UrlPageName.getOption(json)
    groupId <- Lenses.Group.getOption(json)
  } yield Page(id, name, version, groupId, "", pageName, "")

  /**
   * Sets the six request-supplied string fields on the given page JSON.
   */
  def updatePage(json: Json, group: String, urlPageName: String, template: String, privilege: String,
                 csp: String, urlMapping: String): Json = {
    val actions = List(
      Add(None, "group", Json.fromString(group)),
      Add(None, "urlPageName", Json.fromString(urlPageName)),
      Add(None, "template", Json.fromString(template)),
      Add(None, "privilege", Json.fromString(privilege)),
      Add(None, "csp", Json.fromString(csp)),
      Add(None, "urlMapping", Json.fromString(urlMapping))
    )

    run(actions, json)
  }

  /**
   * Applied after both add paths, so the saved document always carries the requested urlPageName.
   */
  def updatePageName(json: Json, urlPageName: String): Json = {
    val actions = List(
      Add(None, "urlPageName", Json.fromString(urlPageName))
    )

    run(actions, json)
  }

  /**
   * Builds a new page holding one root item at index 0, with nextIndex starting at 1. Group,
   * urlPageName, template and privilege start empty for updatePage to fill.
   */
  def blankPage(user: User, name: Name): Json = {
    val root = Json.obj(
      "index" -> Json.fromInt(0),
      "itemType" -> Json.fromString("root"),
      "id" -> Json.fromString("root"),
      "label" -> Json.fromString(name.value),
      "labelMode" -> Json.fromString("vertical")
    )

    val ret = Json.fromFields(List(
      "version" -> Json.fromInt(PagesRoute.version),
      UUID("uniqueKey"),
      "name" -> Json.fromString(name.value),
      "description" -> Json.fromString(""),
      "contentVersion" -> Json.fromInt(1),
      "group" -> EmptyJsonString,
      "urlMapping" -> Json.fromString("/"),
      "urlPageName" -> EmptyJsonString,
      "properties" -> EmptyObject,
      "nextIndex" -> Json.fromInt(1),
      "items" -> Json.fromValues(List(root)),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List("roles" -> EmptyArray)),
      "enabled" -> Json.True,
      "history" -> EmptyArray,
      "template" -> EmptyJsonString,
      "privilege" -> EmptyJsonString,
      defaultCSP()
    ))

    // Logs the whole generated page at info level each time a blank page is built.
    log info s"Blank Page: ${ ret.spaces2 }"

    ret
  }
}
