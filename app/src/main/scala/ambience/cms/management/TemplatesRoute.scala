/*
 * Exposes CMS template management as Gravity routes. A lazily created TemplatesManager backs both
 * a UUID document route tagged "mod-cms-group-edit" and a RouteBuilder. The RouteBuilder also gets
 * a bulk route, the blankTemplate factory and a zip check that returns Right(()) for any input.
 * templatesRoute puts two upload endpoints ahead of the builder's routes for the given user.
 */
package ambience.cms.management

import ambience.cms.JsonUtils._
import ambience.cms.management.templates.{TemplateBulkRoute, TemplateUploadHandler, TemplatesManager}
import ambience.cms.Name
import ambience.framework.UUIDDocumentRoute2
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import com.alvator.gravity.{Gravity, GravityRoute, GravitySystem}
import io.circe.Json

object TemplatesRoute {

  val version = 1

  final case class TemplatesUploadStructure(
    contentVersion: Int,
    name: String,
    owner: String,
    access: Json = Json.obj(),
    enabled: Boolean
  )

}

trait TemplatesRoute { module: CMSManagementModule =>

  lazy val templatesManager: TemplatesManager      = new TemplatesManager(module)
  lazy val templatesDocRoute: UUIDDocumentRoute2   = new UUIDDocumentRoute2(templatesManager, "mod-cms-group-edit")
  /**
   * Lazy, so each value is built on first use, after its dependencies (the manager, then the
   * document route) and after the mixing module exists.
   */
  lazy val templatesRouteBuilder: RouteBuilder     =
    RouteBuilder(templatesManager, templatesDocRoute, new TemplateBulkRoute, blankTemplate, jsonTemplateToZip => Right(()))

  def blankTemplate(user: User, name: Name): Json = {
    val root = Json.obj(
      "index" -> Json.fromInt(0),
      "itemType" -> Json.fromString("root"),
      "id" -> Json.fromString("tm-root"),
      "label" -> Json.fromString(name.value),
      "labelMode" -> Json.fromString("vertical")
    )

    // The root item takes index 0, so nextIndex starts at 1; access lists no roles and history
    // starts empty.
    val ret = Json.fromFields(List(
      "version" -> Json.fromInt(TemplatesRoute.version),
      UUID("uniqueKey"),
      "name" -> Json.fromString(name.value),
      "description" -> Json.fromString(""),
      "contentVersion" -> Json.fromInt(1),
      "properties" -> EmptyObject,
      "nextIndex" -> Json.fromInt(1),
      "items" -> Json.fromValues(List(root)),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List("roles" -> EmptyArray)),
      "enabled" -> Json.True,
      "history" -> EmptyArray
    ))

    log.info("Blank Template: " + ret.spaces2)
    ret
  }

  /**
   * Each call builds a fresh TemplateUploadHandler for each upload path, and withModUser wraps
   * each one with this module's id.
   */
  def templatesRoute(user: User): Gravity.Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path(Gravity.POST, "upload", withModUser(this.id)(new TemplateUploadHandler(templatesManager).postUpload)),
    GravityRoute.path(Gravity.POST, "upload-zip", withModUser(this.id)(new TemplateUploadHandler(templatesManager).postUploadZip)),
  ) ++
    templatesRouteBuilder.gravityRoutes(user)
  )

}
