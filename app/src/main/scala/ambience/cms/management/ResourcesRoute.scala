/*
 * Wires resource management into the CMS management module: one shared ResourcesManager backs both
 * a document route and a route builder. The builder also gets a blank-resource template and an
 * upload validator. resourcesRoute asks that builder for a per-user Handler. blankResource
 * produces the default JSON for a new resource, stamped with the calling user as owner.
 */
package ambience.cms.management

//  ====================================================================================================================
//   IMPORTS
//  ====================================================================================================================

import ambience.cms.management.resources.*
import ambience.cms.{JsonUtils as JU, Name}
import ambience.framework.*
import ambience.module.UserDB
import com.alvator.gravity.Gravity.Handler
import io.circe.Json
import io.circe.generic.auto.*

//  ====================================================================================================================
//   TYPES
//  ====================================================================================================================

object ResourcesRoute:
  /**
   * Written into the "version" field of every JSON object that blankResource produces.
   */
  val version = 1

  /**
   * Circe auto-derivation makes all six fields required, since none is optional. An upload missing
   * any of them, or holding a wrong type, fails validation.
   */
  final case class ResourcesUploadStructure(
    name        : String,
    category    : String,
    store   : String,
    owner       : String,
    contentId   : String,
    enabled     : Boolean
  )

trait ResourcesRoute:
  // The self-type lets this trait pass itself as the module to the manager and builder, and lets
  // it use the module's log.
  this: CMSManagementModule =>

  import ResourcesRoute.*

//======================================================================================================================
//  BUILDER INSTANCES
//======================================================================================================================

  lazy val resourcesManager   : ResourcesManager   = ResourcesManager(this)

  /**
   * Being lazy, the manager is created once on first use and shared by this route and the builder.
   */
  lazy val resourcesDocRoute  : UUIDDocumentRoute2 = UUIDDocumentRoute2(
    resourcesManager, "mod-cms-group-edit"
  )
//======================================================================================================================
//  HANDLERS
//======================================================================================================================

  // Uploads are only validated against ResourcesUploadStructure; the decoded value itself is discarded
  lazy val resourcesRouteBuilder : ResourcesRouteBuilder = ResourcesRouteBuilder(
    this, resourcesManager, resourcesDocRoute,
    blankResource,
    json => json.as[ResourcesUploadStructure].map(_ => ())
  )

  def resourcesRoute(user: UserDB.User) : Handler = resourcesRouteBuilder.buildRoute(user)

  /**
   * Example: user id "u1" and name "logo" give version 1, name "logo", owner "u1", fileSize 0,
   * empty access roles and enabled true. All other string fields are empty.
   */
  def blankResource(user: UserDB.User, name: Name) : Json =
    val ret = Json.fromFields(List(
      "version"      -> Json.fromInt(ResourcesRoute.version),
      "name"         -> Json.fromString(name.value),
      "category"     -> JU.EmptyJsonString,
      "description"  -> JU.EmptyJsonString,
      "contentType"  -> JU.EmptyJsonString,
      "fileSize"     -> Json.fromInt(0),
      "store"    -> JU.EmptyJsonString,
      "contentId"    -> JU.EmptyJsonString,
      "owner"        -> Json.fromString(user.id),


      "access"       -> Json.fromFields(List(
        "roles"        -> JU.EmptyArray)
      ),

      "enabled"      -> Json.True
    ))

    // Runs on every call, logging the whole template pretty-printed at info level.
    log.info(s"Blank Resource: ${ret.spaces2}")
    ret
