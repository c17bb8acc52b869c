/*
 * Serves the HTTP API for managing CMS groups. It routes requests to fetch, delete, add, upload,
 * export and import groups, and to list i18n categories and binary store locations, with bulk and
 * per-document routes also mounted. Adding, copying and uploading go through a RouteBuilder backed
 * by the groups manager. Uploads must decode as GroupsUploadStructure and are renamed. On
 * overwrite, the old group is deleted first and its pages are moved to the new group's id.
 */
package ambience
package cms
package management

import api.BinaryStore
import management.groups.GroupUploadHandler
import codex.BulkRoute
import framework.UUIDDocumentRoute2
import gravity.GravityHelper.{ seg1, withJsonBody }
import module.RouteHelper
import module.UserDB.User
import com.alvator.arch.{ Elixir, LogMessage }
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{ Add, JsonPath, Remove }
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{ Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem }
import com.alvator.webserver.I18N.getAcceptLanguage
import io.circe._
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object GroupsRoute {
  /**
   * Written into the "version" field of every group that blankGroup creates.
   */
  val version = 1

  /**
   * Decoded only to validate an upload; the decoded value is thrown away. Fields not listed here,
   * such as description, pass through unchecked, while a missing or mistyped listed field rejects
   * the upload.
   */
  final case class GroupsUploadStructure(version:   Int,
                                         name:      String,
                                         urlPrefix: String,
                                         startPage: String,
                                         owner:     String,
                                         access:    Json,
                                         enabled:   Boolean)
}

trait GroupsRoute
    extends ExportRoute with ImportRoute { this: CMSManagementModule =>
  import GroupsRoute._

  import management.groups.{ GroupsManager => GM }

  lazy val groupsManager  = new GM(this)
  lazy val groupsDocRoute = new UUIDDocumentRoute2(groupsManager, "mod-cms-group-edit")
  lazy val bulkRoute      = new BulkRoute(id, Collections.groupsT)

  // Uploads are validated against GroupsUploadStructure before they are stored.
  private lazy val groupsRouteBuilder =
    new RouteBuilder(groupsManager, groupsDocRoute, bulkRoute, blankGroup,
                     (_.as[GroupsUploadStructure].map(_ ⇒ ()))) {
      // A copied group drops its _id, clears its start page and takes the new name and owner.

      override def copy(user: User, name: Name): Json ⇒ Json = {
        // JsonProcessor.run applies these actions to each copied document. Removing _id leaves the
        // store to assign a fresh one on add.
        val actions = List(Remove(JsonPath("_id")),
                           Add(None, "startPage", Json.fromString("")),
                           Add(None, "name", Json.fromString(name.value)),
                           Add(None, "owner", Json.fromString(user.id)))

        json ⇒ JsonProcessor.run(actions, json)
      }

      // circe's add replaces an existing key. Uploading "news" with startPage "abc" gives name
      // "news" and startPage "abc" on overwrite, because the pages follow the group in doUpload.
      // Otherwise startPage becomes "".
      override def prepareUpload(name: String, json: Json, isOverwrite: Boolean): Json =
        if (isOverwrite)
          json.mapObject(_.add("name", Json.fromString(name)))
        else
          json.mapObject(_.add("name", Json.fromString(name)).add("startPage", Json.fromString("")))

      // On overwrite, pages of the replaced group are moved to the newly added group.
      override def doUpload(user:      User,
                            docManager: framework.UUIDDocumentManager2,
                            name:      String,
                            cmsJson:   Json,
                            overwrite: Boolean) = {
        import Gravity.{ BadRequestResponseT, OkResponse }

        // A Right(Some(kd)) result carries the replaced group, whose _id is needed after the add.
        // A Left aborts with 400 before anything is stored.
        val fpreparation =
          if (overwrite) handleDeleteBeforeUpload(docManager, user, name)
          else           Task.now(Right(None))

        fpreparation.flatMap {
          case Left(msg) ⇒
            log(msg)
            BadRequestResponseT("Add failed")
          case Right(opt) ⇒
            val newDoc = Document(prepareUpload(name, cmsJson, overwrite).noSpaces)
            docManager.add(user, BsonString(name), newDoc).flatMap {
              case Right(doc) ⇒ {
                // Falls back to "" if the stored document comes back without a string _id.
                val newId = doc.get[BsonString]("_id").map(_.getValue).getOrElse("")

                opt match {
                  case Some(kd) ⇒
                    // Reassigns pages from the deleted group's id to the new id. LogMessage.None
                    // means success; any other message's text becomes the 400 body.
                    pagesManager.updatePagesGroup(kd._id, newId, name).map {
                      case LogMessage.None ⇒ OkResponse
                      case msg             ⇒ BadRequestResponse(msg.msg)
                    }

                  case None ⇒ OkResponseT
                }
              }

              case Left(msg) ⇒
                log(msg)
                BadRequestResponseT("Add failed")
            }
        }
      }
    }

  /**
   * upload-zip resolves its own module user through RouteHelper.withModUser instead of using the
   * user argument. data-export accepts any method. The generic document route is listed last,
   * after the specific paths.
   */
  def groupsRoute(user: User) = GravitySystem.fromRoutes(List(
    GravityRoute.path(GET,         "data/*") { getDataSeg(user) },
    GravityRoute.path(POST,        "data-delete/*") { deleteRoute(user) },
    GravityRoute.path(POST,        "add")    { postAdd(user) },
    GravityRoute.path(POST,        "upload") { postUpload(user) },
    GravityRoute.path(POST,        "upload-zip") { RouteHelper.withModUser(id)(u ⇒ GroupUploadHandler.postUploadZip(u)) },
    GravityRoute.path("data-export/*")       { exportRoute(user) },
    GravityRoute.path(POST, "data-import")   { importRoute(user) },
    GravityRoute.path(GET, "i18n-categories") {getI18NCategories(user) },
    GravityRoute.path(GET, "stores")          { getStores(user) },
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    GravityRoute.all(groupsDocRoute.route(user).handler)
  ))

  /**
   * seg1 supplies the single path segment as the group uuid; an unknown uuid yields 404.
   */
  def getDataSeg(user: User) = seg1(uuid ⇒ _ ⇒
    groupsManager.get(user, uuid.value).map {
      case Some(json) ⇒ GravityResponse.json(json)
      case None       ⇒ NotFoundResponse
    }
  )

  def getI18NCategories(user: User) =
    (req: GravityRequest) ⇒
      groupsManager.getI18NCategories.map(j ⇒ GravityResponse.json(j))

  def getStores(user: User) =
    (req: GravityRequest) ⇒
      // Locations are sorted by id so the list order is stable; for example, store ids b and a are
      // returned as ["a","b"].
      Elixir.get[BinaryStore].locations.toListL.map {
        list ⇒ GravityResponse.json(Json.fromValues(list.sortBy(_.value).map(id ⇒ Json.fromString(id.value))))
      }

  def postAdd(user: User) = withJsonBody(json ⇒ r ⇒
    groupsRouteBuilder.handleAdd(user, json, getAcceptLanguage(r))
  )
  def postUpload(user: User) = groupsRouteBuilder.uploadRoute(user, groupsManager)

  /**
   * Checks the group-edit privilege before deleting; without it, the response is 403 and the
   * manager is not called.
   */
  def deleteRoute(user: User) = seg1(uuid ⇒ _ ⇒
    if (canWrite(user))
      safeDelete(user, uuid.value)
    else
      ForbiddenResponseT
  )

  /**
   * As with page moves, LogMessage.None signals success and any other message's text is returned
   * with 400.
   */
  def safeDelete(user: User, uuid: String) = groupsManager.safeDelete(user, uuid).map {
    case LogMessage.None ⇒ Gravity.OkResponse
    case msg             ⇒ Gravity.BadRequestResponse(msg.msg)
  }

  /**
   * Same privilege name that groupsDocRoute is built with.
   */
  def canWrite(user: User) = user.privileges.contains("mod-cms-group-edit")

  /**
   * Template for a new group: urlPrefix "/", an empty roles array, enabled set to true, and the
   * creating user as owner.
   */
  def blankGroup(user: User, name: Name) = {
    val ret = Json.fromFields(
      List("version"     → Json.fromInt(GroupsRoute.version),
          "name"        → Json.fromString(name.value),
          "description" → Json.fromString(""),
          "urlPrefix"   → Json.fromString("/"),
          "i18nCategory" → Json.fromString(""),
          "startPage"   → JsonUtils.EmptyJsonString,
          "owner"       → Json.fromString(user.id),
          "access"      → Json.fromFields(List("roles" → JsonUtils.EmptyArray)),
          "enabled"     → Json.True))

    log.info("Blank Group: " + ret.spaces2)
    ret
  }

  /**
   * A layout name with a style map and rows. Each Row has a CSS class name, its own style map and
   * cells given as string maps.
   */
  case class StyleInfo(layout: String, style: Map[String, String], rows: List[Row])

  case class Row(className: String, style: Map[String, String], cells: List[Map[String, String]])
}
