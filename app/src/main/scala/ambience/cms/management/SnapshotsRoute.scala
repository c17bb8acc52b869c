/*
 * Wires snapshot editing into the CMS management module. A lazily built manager backs a document
 * route tagged "mod-cms-snapshot-edit" and a route builder. The builder receives a blank-snapshot
 * factory and a validator that only checks the JSON decodes as an upload structure. snapshotsRoute
 * joins a "groups" path with the builder's routes into one handler.
 */
package ambience.cms.management

import ambience.cms.JsonUtils._
import ambience.cms.Name
import ambience.cms.management.snapshots.{SnapshotsManager, SnapshotsRouteBuilder}
import ambience.framework.UUIDDocumentRoute2
import ambience.module.UserDB.User
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import io.circe.generic.auto._

object SnapshotsRoute {

  /**
   * Schema version stamped into every blank snapshot by blankSnapshot.
   */
  val version = 1

  /**
   * The access field defaults to an empty object, so uploads that leave out access still decode.
   */
  final case class SnapshotsUploadStructure(version: Int, name: String, owner: String, access: Json = Json.fromFields(Nil),
                                            enabled: Boolean)

}

trait SnapshotsRoute {
  this: CMSManagementModule =>
  /**
   * Being lazy, the manager is built on first use rather than during trait initialization.
   */
  lazy val snapshotsManager = new SnapshotsManager(this)

  lazy val snapshotsDocRoute = new UUIDDocumentRoute2(snapshotsManager, "mod-cms-snapshot-edit")
  lazy val snapshotsRouteBuilder: SnapshotsRouteBuilder = new SnapshotsRouteBuilder(
    this, snapshotsManager, snapshotsDocRoute,
    (user, name) => blankSnapshot(user, name),
    // only checks that the JSON decodes as an upload structure
    _.as[SnapshotsRoute.SnapshotsUploadStructure].map(v => ()))

  def snapshotsRoute(user: User): Handler = {
    val route = GravityRoute.path("groups", groupRoute(user))
    GravitySystem.fromRoutes(route :: snapshotsRouteBuilder.gravityRoutes(user))
  }

  def groupRoute(user: User): Handler = { (request: GravityRequest) =>
    // The request is ignored: the reply is the user's owned groups as JSON.
    groupsManager.getByOwner(user).map(j => GravityResponse.json(j))
  }

  def blankSnapshot(user: User, name: Name): Json = {
    import SnapshotsRoute._
    // Each text reference starts empty, approved starts false and enabled starts true.
    val ret = Json.fromFields(List(
      "version" -> Json.fromInt(version),
      "name" -> Json.fromString(name.value),
      "description" -> Json.fromString(""),
      "group" -> EmptyJsonString,
      "snapshotId" -> EmptyJsonString,
      "snapshotName" -> EmptyJsonString,
      "approved" -> Json.fromBoolean(false),
      "i18nCategory" -> EmptyJsonString,
      "i18nProperties" -> Json.obj(),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List(
        "roles" -> EmptyArray,
        "pagePrivileges" -> EmptyArray
      )),
      "pageCSPs" -> EmptyArray,
      "htmlTemplates" -> Json.obj(),
      "enabled" -> Json.fromBoolean(true)
    ))
    log.info(s"Blank Snapshot: ${ret.spaces2}")
    ret
  }
}
