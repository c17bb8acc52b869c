/*
 * Wires site management into request routing: a lazily built RouteBuilder combines the sites
 * manager, a UUID document route and a bulk route, and sitesRoute turns that builder's routes for
 * one user into a Handler. Bulk role and enabled changes run as a single updateMany and then
 * append an audit message. Adding a site either starts from blankSite's JSON or copies an existing
 * site, and the result is saved through the document route. Uploads are accepted when they decode
 * as SitesUploadStructure.
 */
package ambience.cms.management

import ambience.batch.{SetEnabled, SetRoles}
import ambience.cms._
import ambience.cms.management.sites.SitesManager
import ambience.codex.BulkRoute
import ambience.framework.UUIDDocumentRoute2
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.CodexUpdate.{Combine, Set}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler}
import com.alvator.gravity.{GravityResponse, GravitySystem}
import com.alvator.webserver.I18N.Language
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.bson.BsonBoolean
import org.mongodb.scala.bson.{BsonArray, BsonString}

trait SitesRoute { this: CMSManagementModule =>

  import SitesRoute._

  /**
   * Lazy because the builder reads sitesManager and sitesDocRoute, which are declared later; a
   * lazy val is evaluated on first access, so neither is seen as null while the trait initialises.
   */
  lazy val sitesRouteBuilder: RouteBuilder =
    new RouteBuilder(
      sitesManager,
      sitesDocRoute,
      new BulkRoute(id, Collections.sitesT) {
        // bulk updates only apply to sites that are not published
        val notPublished = Eq("published", new BsonBoolean(false))

        override def doSetRoles(user: User, sr: SetRoles): Task[Unit] = {
          // A site is updated only if all three hold. For example, with ids a and b where b is
          // published, only a can change, and only if the user may write it.
          val filter = CodexFilter.And(
            userWriteAccessFilter(user),
            buildIdFilter(sr.ids.toSet),
            notPublished
          )
          val update = {
            val rolesArray = BsonArray.fromIterable(sr.roles.map(BsonString(_)))
            val set = Set("access.roles", rolesArray)
            // lastModifiedBy yields a list of updates; prepending the roles Set and splatting the
            // list into Combine applies them all in one update per document.
            CodexUpdate.Combine(set :: lastModifiedBy(user): _*)
          }
          val msg = {
            val json = Json.obj("roles" -> Json.fromValues(sr.roles.map(Json.fromString)))
            val action = AuditAPI.Success.bulk(sr.ids, "setRoles", Some(json.noSpaces))
            AuditAPI.AuditMessage(user.name, auditComponent, action)
          }
          for {
            cltn   <- Collections.sitesT
            result <- cltn.updateManyT(filter, update)
            // The audit entry is appended only after updateManyT succeeds, and it lists every
            // requested id, not just the ones that matched.
            _      <- Task.now(auditAppender.append(msg))
          } yield ()
        }

        override def doSetEnabled(user: User, se: SetEnabled): Task[Unit] = {
          val filter = CodexFilter.And(
            userWriteAccessFilter(user),
            buildIdFilter(se.ids.toSet),
            notPublished
          )
          val update = {
            val set = Set("enabled", new BsonBoolean(se.b))
            Combine(set :: lastModifiedBy(user): _*)
          }
          val msg = {
            val action = AuditAPI.Success.bulk(se.ids, "setEnabled", Some(se.b.toString))
            AuditAPI.AuditMessage(user.name, auditComponent, action)
          }
          for {
            cltn   <- Collections.sitesT
            result <- cltn.updateManyT(filter, update)
            _      <- Task.now(auditAppender.append(msg))
          } yield ()
        }
      },
      blankSite,
      _.as[SitesUploadStructure].map(_ => ())
    ) {

      override def handleAdd(user: User, json: Json, language: Language): Task[GravityResponse] = {
        // All three fields must be present as strings. If any is missing or not a string, the
        // Option is None and the request gets a bad request response.
        val params = for {
          name <- json.hcursor.downField("name").as[String].toOption.map(Name(_))
          copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(Id(_))
          urlPrefix <- json.hcursor.downField("urlPrefix").as[String].toOption
        } yield (name, copyFrom, urlPrefix)

        params match {
          case Some((name, copyFrom, urlPrefix)) =>
            val cmsJsonT =
              // An empty copyFrom string means no source site, so the blank template is used with
              // the requested urlPrefix.
              if (copyFrom.value.isEmpty) {
                Task.now(Lenses.SiteUrlPrefix.replace(urlPrefix)(blankJsonFn(user, name)))
              } else {
                docManager.get(user, copyFrom.value).map {
                  case Some(s) => copy(user, name)(s)
                  case None =>
                    // An unknown source id is not an error: it is logged and the blank template is
                    // used instead.
                    log.warn("Can't locate Content " + copyFrom + ", using blank")
                    Lenses.SiteUrlPrefix.replace(urlPrefix)(blankJsonFn(user, name))
                }
              }
            cmsJsonT.flatMap(cmsJson => docRoute.save(user, cmsJson))
          case None =>
            log.warn("Unable to add - bad json: " + json.noSpaces)
            BadRequestResponseT("Bad json")
        }
      }
    }

  lazy val sitesManager: SitesManager =
    new SitesManager(this)

  lazy val sitesDocRoute: UUIDDocumentRoute2 =
    new UUIDDocumentRoute2(sitesManager, "mod-cms-site-edit")

  def sitesRoute(user: User): Handler =
    GravitySystem.fromRoutes(sitesRouteBuilder.gravityRoutes(user))

  /**
   * Defaults for a new site: unpublished, enabled, not public, no access roles, owned by the
   * requesting user, urlPrefix "/".
   */
  def blankSite(user: User, name: Name): Json = {
    import JsonUtils._

    val ret = Json.fromFields(
      List(
        "version"       -> Json.fromInt(version),
        "name"          -> Json.fromString(name.value),
        "description"   -> Json.fromString(""),
        "urlPrefix"     -> Json.fromString("/"),
        "snapshotId"    -> EmptyJsonString,
        "groupId"       -> EmptyJsonString,
        "published"     -> Json.fromBoolean(false),
        "publishedDate" -> Json.obj(),
        "owner"         -> Json.fromString(user.id),
        "access"        -> Json.fromFields(List("roles" -> EmptyArray)),
        "public"        -> Json.False,
        "enabled"       -> Json.True
      )
    )
    log.info("Blank Group: " + ret.spaces2)
    ret
  }
}

object SitesRoute {

  /**
   * Written into the version field of every blank site.
   */
  val version: Int = 1

  /**
   * Field types a site upload must decode to. access accepts any JSON value.
   */
  final case class SitesUploadStructure(
      name: String,
      urlPrefix: String,
      snapshotId: String,
      `public`: Boolean,
      owner: String,
      access: Json,
      enabled: Boolean
  )
}
