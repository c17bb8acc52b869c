/*
 * Serves the dashboard viewer and editor web apps and the JSON and JavaScript they load, and saves
 * edited dashboards. Every route except the two code-loader routes goes through
 * RouteHelper.withModUser with the module id, so handlers receive the current User, and the
 * combined handler adds configured response headers to each reply. Dashboards are looked up under
 * access filters built from that user: isOwner and getDashboard use CodexFilter through
 * Collections.dashboardsT, while getFileSeg and update use Mongo Filters directly on dashCltn. A
 * save must pass the edit privilege check and match the owner, writes a fixed set of fields and
 * appends an audit message. Configuration, loaders and collections are lazy vals built on first
 * access.
 */
package ambience
package dashboard

import api.Datasets
import codex.URFilter
import module.{AmbienceDB, Module, PrivilegeSupplier, RouteHelper, UserDB}
import UserDB.User
import framework.{NameResolver, URFilter2}
import view.pivot.PivotRoute
import dashboard.SharedModel.DatasetDefinition
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.api.AuditAPI.{Action, AuditMessage, Component}
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.{CodexFilter}
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.Retain
import com.alvator.coredata.Data.encodeSchema
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, I18N}
import com.alvator.gravity.{Gravity}
import com.alvator.gravity.Gravity.{Handler, GET, POST}
import ambience.gravity.GravityHelper._
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravitySystem.fromRoutes
import io.circe.syntax._
import io.circe.Json
import io.circe.parser.{parse => parseJson}
import io.circe.generic.auto._
import com.alvator.json.JsonLens
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravityRoute.{path, pathOnly, pathPrefix}
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections, Updates}

object DashboardModule {

  /**
   * Holds a single empty "controls" array, so it serialises as {"controls":[]}.
   */
  val DashboardDefault: Json = Json.obj("controls" -> Json.fromValues(Nil))
}

/**
 * auditAppender receives a message for each successful save; mongoDB supplies the "Dashboards" and
 * "DashboardViews" collections; projectConfig supplies the web root and the raw config behind
 * DashboardConfig.
 */
class DashboardModule(
  projectConfig: ambience.module.ProjectConfig,
  auditAppender: AuditAppender,
  mongoDB: MongoDB
) extends Module with PrivilegeSupplier with LoggingHelper2 {
//-------------------------------------------------------------------
  val id: String = "dashboard"
  val name: String = "Dashboard Engine"
  val url: String = ""  // no url suffix

//-----------------------------------------------------------------------
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Lazy, so the config is only read once a loader, route or header lookup first needs WebScript,
   * EditorWebScript or WebResponseHeaders.
   */
  lazy val dashboardConfig: DashboardConfig = new DashboardConfig(projectConfig.pc)

  /**
   * The viewer options and the editor options below differ only in which configured WebScript they
   * return; both use the same web root.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
                                                                          override def WebScript: String = dashboardConfig.WebScript
                                                                          override def WebRootDir: java.io.File = projectConfig.WebRootDir
                                                                          }
  /**
   * Serves the viewer app's files and, in buildLauncher, supplies the non-dashboard template
   * values through RouteHelper.lookup.
   */
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val editorCodeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
                                                                                override def WebScript: String = dashboardConfig.EditorWebScript
                                                                                override def WebRootDir: java.io.File = projectConfig.WebRootDir
                                                                                }
  /**
   * Used by buildIndexHtml only when isOwner is true, so only owners are sent the editor page.
   */
  lazy val editorCodeLoader: DynamicCodeLoader = new DynamicCodeLoader(editorCodeLoaderOptions)

//-------------------------------------------------------------------
  lazy val dashCltn: RichMongoCollection =
    // Queried and updated directly by getFileSeg and update, whereas isOwner and getDashboard read
    // through Collections.dashboardsT.
    new RichMongoCollection(mongoDB.database.getCollection("Dashboards"))

//-------------------------------------------------------------------
  lazy val AuditComponent: Component = Component(id, "main")

//-----------------------------------------------------------------------
//  MAIN ROUTE - with default headers
  lazy val route: Handler = withDefaultHeaders(fromRoutes(routes))

//-----------------------------------------------------------------------
//  ELX API ROUTES
  lazy val routes: List[GravityRoute] =
    // The two code-loader routes are not wrapped in withModUser. Each pattern starting with "*"
    // captures a dashboard name or id segment that the handler reads through seg1, and anything
    // under the "view" prefix is handed to PivotRoute.run.
    List(
         codeLoader.route,                                                               // for the DashboardViewer app
         editorCodeLoader.route,                                                         // for the DashboardEditor app
         path("*/index.html",                  RouteHelper.withModUser(id, buildIndexHtml)),
         pathOnly(GET, "*/elx-launcher.js",    RouteHelper.withModUser(id, buildLauncher)),
         pathOnly(GET, "*/elx-scripts.js",     RouteHelper.withModUser(id, buildScripts)),
         pathOnly(GET, "datasets",             RouteHelper.withModUser(id, getDatasets)),
         pathOnly(GET, "*/datasets",           RouteHelper.withModUser(id, getDatasetsForId)),
         pathOnly(GET, "*/visualisations",     RouteHelper.withModUser(id, getVisualisationsForId)),
         pathOnly(GET, "*/gisviews",           RouteHelper.withModUser(id, getGisViewsForId)),
         pathOnly(GET, "views",                RouteHelper.withModUser(id, getViews)),
         path(GET,  "*/file",                  RouteHelper.withModUser(id, getFileSeg)),
         path(POST, "*/file",                  RouteHelper.withModUser(id, postFileSeg)),
         pathOnly(POST, "make-copy",           RouteHelper.withModUser(id, postMakeCopy)),
         pathPrefix("view",                    RouteHelper.withModUser(id, PivotRoute.run)),
        )

//-------------------------------------------------------------------
  def withDefaultHeaders(handler: Handler): Handler = (request: Gravity.Request) =>
    // Headers are added by mapping over the Task, so error replies such as 404, 400 and 403 get
    // them as well as successful ones.
    handler(request) map {_.withHeaders(dashboardConfig.WebResponseHeaders)}

//-------------------------------------------------------------------
  def buildIndexHtml(user: User): Handler =
    // Passes the plain string value of the captured segment to the two-argument overload below.
    seg1 { dashboardNameOrId => buildIndexHtml(user, dashboardNameOrId.value) }

//-------------------------------------------------------------------
// owners get the editor app, everyone else the viewer
  def buildIndexHtml(user: User, dashboardNameOrId: String): Handler = (request: Gravity.Request) =>
                                                                                 // NameResolver maps the segment to a dashboard id by
                                                                                 // matching the "name" field. A found id goes through
                                                                                 // safeId before it is stored under "dashboardId" in
                                                                                 // the page extras, so the page receives a value made
                                                                                 // only of letters, digits and '-'.
                                                                                 for {
      optDashboardId <- NameResolver.resolve(dashCltn, "name", dashboardNameOrId)
      response <- optDashboardId match {
                    case Some(dashboardId) => {
                                               val extras = Map("dashboardId" -> safeId(dashboardId))
                                               for {
                                                 owner <- isOwner(user, dashboardId)
                                                 pageResponse <- owner match {
                                                                   case true  => RouteHelper.buildIndexHtml(editorCodeLoader, id, extras, user)(request)
                                                                   case false => RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
                                                                 }
                                               } yield pageResponse
                                               }
                    // An unresolved name or id is logged and answered with an already-built 404
                    // Task, with no page built.
                    case None => log.info(s"Dashboard $dashboardNameOrId not found")
                                 Gravity.NotFoundResponseT
                  }
      } yield response

//-------------------------------------------------------------------
  def isOwner(user: User, dashboardId: String): Task[Boolean] = {
    // All four conditions must hold: the user's access filter, the exact id, a "name" field and an
    // "owner" equal to the user's id. A dashboard without a name therefore counts as not owned,
    // and its page uses the viewer loader.
    val filter = CodexFilter.And(URFilter.accessFilter(user),
                                 Eq("_id", BsonString(dashboardId)),
                                 Exists("name"),
                                 Eq("owner", BsonString(user.id)))
    // Only existence matters here, so the projection keeps just "_id".
    val options = CodexFindOptions.projections(Retain("_id"))

    for {
      cltn <- Collections.dashboardsT
      // Ownership is reported as true when at least one document matches and false when none does.
      opt <- cltn.findO(filter, options).firstOptionL
      } yield opt.isDefined
  }

//-------------------------------------------------------------------
  def buildLauncher(user: User): Handler =
    // The sanitised id map is tried first through orElse, so its "dashboardId" entry wins over any
    // value of the same key from RouteHelper.lookup; lift turns the combined lookup into the
    // Option-returning function the template needs.
    seg1 { dashboardId => request => { val extras = Map("dashboardId" -> safeId(dashboardId.value))
                                       val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
                                       // No I/O remains at this point, so the script text is
                                       // wrapped with Task.now.
                                       Task.now {
                                                 GravityResponse.javascript(JSLogic.substitute(lookup.lift))
                                                 }
                                     }
         }

  /**
   * A strict val, built when the module is constructed. Each ${...} placeholder is filled through
   * the lookup given to substitute. ${dashboardId} is the safeId result, which holds only letters,
   * digits and '-', so it cannot close the surrounding double quotes.
   */
  val JSLogic =
    Template(
             """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,mime-types,dashboard};
                           |elx.parameters = ${elx-parameters};
                           |elx.dashboard = { i18n: {}};
                           |$(document).ready(function() { new DashboardLauncher("${dashboardId}"); } );
                           |""".stripMargin
            )

//-------------------------------------------------------------------
  def buildScripts(user: User): Handler =
    // Unlike the index and launcher routes, the segment value goes into the query without safeId.
    // A dashboard the user cannot access yields 404; otherwise JSExtractor builds the script body
    // from the stored document.
    seg1 { dashboardId => request => { for {
                                       optDash <- getDashboard(user, dashboardId.value)
                                       response <- optDash match {
                                                     case Some(dash) => for {
                                                                          s <- JSExtractor(user, dash)
                                                                          } yield GravityResponse.javascript(s.content)
  
                                                     case None => Gravity.NotFoundResponseT
                                                   }
                                       } yield response
         }}

//-------------------------------------------------------------------
  def getDashboard(user: User, dashboardId: String): Task[Option[Document]] = {
    // Requires only access and the exact id, not a "name" field or an enabled flag as getFileSeg
    // does, so disabled or unnamed dashboards still produce scripts here.
    val filter = CodexFilter.And(URFilter.accessFilter(user), CodexFilter.Eq("_id", BsonString(dashboardId)))

    for {
      cltn <- Collections.dashboardsT
      opt <- cltn.findO(filter).firstOptionL
      } yield opt
  }

//-------------------------------------------------------------------
  def getDatasets(user: User): Handler = (_: Gravity.Request) => {
                                                                         // get[Datasets] fetches every dataset visible to the
                                                                         // user along with its schema. Each pair becomes a
                                                                         // definition named by the key's value, with an empty
                                                                         // subset and the schema, before merge splits
                                                                         // "dataset:subset" names.
                                                                         for {
      reply <- get[Datasets].getDatasetsWithSchema(user)
      dds = merge(reply.toList.map(pair => DatasetDefinition(pair._1.value, "", pair._2)))
      } yield GravityResponse.json(dds.asJson)
         }

//-------------------------------------------------------------------
  def getDatasetsForId(user: User): Handler =
    seg1 { dashboardId => (_: Gravity.Request) =>
           for {
             // The per-dashboard definitions get the same subset split as the global list.
             reply <- GetDatasets(user, dashboardId.value)
             } yield GravityResponse.json(merge(reply).asJson)
         }

//-------------------------------------------------------------------
  def getVisualisationsForId(user: User): Handler =
    seg1 { dashboardId => (_: Gravity.Request) =>
           for {
             // The reply is serialised as it is, with no merging or filtering.
             reply <- GetViz(user, dashboardId.value)
             } yield GravityResponse.json(reply.asJson)
         }

//-------------------------------------------------------------------
  def getGisViewsForId(user: User): Handler =
    seg1 { dashboardId => (_: Gravity.Request) =>
           for {
             // Serialised as it is, like the visualisations route.
             reply <- GetGisView(user, dashboardId.value)
             } yield GravityResponse.json(reply.asJson)
         }

//-------------------------------------------------------------------
  def getViews(user: User): Handler = (_: Gravity.Request) => {
                                                                         for {
      // The access filter is built as a Task. Views must also carry a "name" and pass
      // AmbienceDB.IsEnabled, and the projection returns name, width, height and view, with "_id"
      // added by MongoDB's default.
      uaFilter <- URFilter2.accessFilterT(user)
      filters   = Filters.and(uaFilter, Filters.exists("name"), AmbienceDB.IsEnabled)
      reply    <- viewCltn.findO(filters, FindOptions.projections(Projections.include("name", "width", "height", "view")))
                          .toListL
      // The JSON array is built by hand from each document's own toJson output, so no matches
      // gives "[]".
      viewsArray = reply map {_.toJson()} mkString ("[", ",", "]")
      } yield GravityResponse.json(viewsArray)
         }

  /**
   * Lazy like dashCltn; it is opened the first time getViews runs.
   */
  lazy val viewCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("DashboardViews"))

//-------------------------------------------------------------------
  def getFileSeg(user: User): Handler =
    seg1 { dashboardId => request => {
                                      for {
        filter <- URFilter2.accessFilterT(user)
        withId = Filters.eq("_id", BsonString(dashboardId.value))
        // Only documents whose "enabled" is exactly true pass; a missing field or false both end
        // in the 404 branch.
        isEnabled = Filters.eq("enabled", BsonBoolean(true))
        nameExists = Filters.exists("name")
        optDoc <- dashCltn.findO(Filters.and(filter, withId, nameExists, isEnabled)).firstOptionL
        response <- optDoc match {
                      // The BSON document is turned into a JSON string and parsed back with circe,
                      // so Migration and I18NLoader can work on circe Json.
                      case Some(doc) => parseJson(doc.toJson()) match {
                                                                 // Migration.run is applied to the stored JSON first,
                                                                 // then I18NLoader.run uses the request's
                                                                 // Accept-Language to produce the reply.
                                                                 case Right(json) => val acceptLanguage = I18N.getAcceptLanguage(request)
                                                                                     for {
                                                                                          j <- I18NLoader.run(acceptLanguage, Migration.run(json))
                                                                                          } yield GravityResponse.json(j)
                                                                 // A parse failure is logged along with the raw
                                                                 // document text and answered with 400 rather than
                                                                 // 404.
                                                                 case Left(err) => log.error(s"Unable to read json produced from bson: $err\n${doc.toJson()}")
                                                                                   Gravity.BadRequestResponseT
                                                               }
                      case None      => Gravity.NotFoundResponseT
                    }  } yield response
         }
         }

//-------------------------------------------------------------------
  def postFileSeg(user: User): Handler =
    // The request argument is ignored; only the captured id and the JSON passed on by withJsonBody
    // reach update.
    seg1 { dashboardId => withJsonBody { json => _ => update(user, dashboardId.value, json) } }

//-------------------------------------------------------------------
  def postMakeCopy(user: User): Handler = (request: Gravity.Request) =>
                                                                              // The source dashboard id comes from the "id" form
                                                                              // parameter; without it the reply is a 400 naming
                                                                              // the missing parameter, and MakeCopy is not called.
                                                                              request.formParameter("id") match {
    case Some(id) => MakeCopy(this, user, id)
    case None     => Gravity.BadRequestResponseT("Missing parameter 'id'")
  }

//-------------------------------------------------------------------
// a "dataset:subset" name is split into name and subset when the plain dataset is also listed
  def merge(dds: Seq[DatasetDefinition]): Seq[DatasetDefinition] = {
    // Names without a colon form the set of plain datasets that a subset name may refer to.
    val ddPlainNames = dds.map(_.name).filterNot(_.contains(":"))

    // Splits at the first colon only. With "sales", "sales:emea" and "stock:old", the second
    // becomes name "sales" with subset "emea", while "stock:old" is left unchanged because "stock"
    // is not listed; "a:b:c" would become "a" with subset "b:c" if "a" were listed. A split
    // replaces any existing subset value.
    dds map { dd => { val idx = dd.name.indexOf(":")
                      if (idx >= 0) {
                                    val dsName: String = dd.name.substring(0, idx)
                                    val subsetName: String = dd.name.substring(idx + 1)
                                    if (ddPlainNames.contains(dsName))
                                      dd.copy(name = dsName, subset = subsetName)
                                    else
                                      dd
                                    } else {
                                           dd
                                           }
                    }
         }
  }

//-------------------------------------------------------------------
  override def requiredPrivileges: List[PrivilegeSupplier.Privilege] =
    // The same privilege string is checked at the start of update.
    List(
         PrivilegeSupplier.Privilege("mod-dashboard-edit", "Allowed to edit dashboards")
        )

//-------------------------------------------------------------------
// only the owner may save; all of pages, filters, controls, properties and version are required
  def update(user: User, dashboardId: String, json: Json): Task[GravityResponse] = {
    // Without the privilege the reply is a 403 and the database is never queried.
    if (user.privileges.contains("mod-dashboard-edit")) {
                                                        val newDoc = Document(json.noSpaces)
                                                        val idFilter = Filters.eq("_id", BsonString(dashboardId))
                                                        val ownerFilter = Filters.eq("owner", BsonString(user.id))
                                                        // Every field read uses Option, so a body missing
                                                        // any of pages, filters, controls, properties or
                                                        // version yields None and a 400. For example, a body
                                                        // without "version" saves nothing. lastModified is
                                                        // always present and uses the server's current date.
                                                        val optUpdates =
                                                          for {
                                                            pages    <- newDoc.get[BsonValue]("pages") map { pages => Updates.set("pages", pages) }
                                                            filters  <- newDoc.get[BsonValue]("filters") map { filters => Updates.set("filters", filters) }
                                                            controls <- newDoc.get[BsonValue]("controls") map { controls => Updates.set("controls", controls) }
                                                            properties <- newDoc.get[BsonValue]("properties") map { properties =>
                                                                                                                   Updates.set("properties", properties)
                                                                                                                  }
                                                            version <- newDoc.get[BsonValue]("version") map { version => Updates.set("version", version) }
                                                            lastModified <- Some(Updates.currentDate("lastModified"))
                                                          } yield Updates.combine(pages, filters, controls, properties, version, lastModified)

                                                        optUpdates match {
      case Some(updates) => for {
                              // Filtering on both id and owner means a non-owner's save matches no
                              // document rather than overwriting someone else's dashboard.
                              reply <- dashCltn.updateOneT(Filters.and(idFilter, ownerFilter), updates)
                              } yield {
                                       // Success depends on the matched count, not the modified
                                       // count. The audit action's name comes from the top-level
                                       // "name" in the submitted JSON, left empty when that is
                                       // absent; a missed match is logged and answered with 404.
                                       if (reply.getMatchedCount == 1) {
                                                                       val optDashboardName = JsonLens.root.name.string.getOption(json)
                                                                       val action = Action(success = true, dashboardId, "Saved", optDashboardName)
                                                                       val auditMsg = AuditMessage(user.name, AuditComponent, action)
                                                                       auditAppender.append(auditMsg)
                                                                       Gravity.OkResponse
                                                                       } else {
                                                                              log.warn(s"Can't update dashboard $dashboardId with owner ${user.id} (${user.name})")
                                                                              Gravity.NotFoundResponse
                                                                              }
                                       }
      case None          => Gravity.BadRequestResponseT
    }
                                                        } else {
                                                               log.info(s"User ${user.name} does not have permission to edit in this module")
                                                               Gravity.ForbiddenResponseT
                                                               }
  }

//-------------------------------------------------------------------
// keeps only letters, digits and '-'
  private def safeId(s: String) = s.filter(ch => ch.isLetterOrDigit || ch == '-')
}
