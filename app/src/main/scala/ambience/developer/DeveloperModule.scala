/*
 * Configures and serves a developer web module. Settings read from sysConfig decide whether the
 * module registers itself with Elixir and exposes any routes; when it is disabled, the url is
 * empty and every request gets the forbidden handler. Every route except the qa prefix, the code
 * loader and the MongoDBRoute ones runs through RouteHelper.withModUser. Schema inference checks
 * the aggregation with safe first, and a pipeline that uses $out or $merge gets an empty schema
 * instead of running.
 */
package ambience
package developer

import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module.{Module, ProjectConfig, RouteHelper, UserDB}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.Data.{Schema, _}
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.DynamicCodeLoader
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task

class DeveloperModule(projectConfig: ProjectConfig, val mongoDB: MongoDB) extends Module with LoggingHelper2 {
  
  /**
   * These are read once at construction, and Typesafe Config throws if any of the four keys is
   * missing.
   */
  val QAMode: Boolean = mongoDB.sysConfig.config.getBoolean("ambience.developer.qa-mode")
  val Enabled: Boolean = mongoDB.sysConfig.config.getBoolean("ambience.developer.enabled")
  val ChoicesLimit: Int = mongoDB.sysConfig.config.getInt("ambience.developer.choices.limit")
  val MaxStringLength: Int = mongoDB.sysConfig.config.getInt("ambience.developer.choices.max-string-length")
  
  val id = "developer"
  val name = "Developer"
  val url = if (Enabled) s"$id/index.html" else ""
  
  if (Enabled) Elixir.registerInstance(this)
  
  log.info(s"Developer module enabled: $Enabled")
  
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,developer};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)
  
  lazy val codeLoaderOptions = new com.alvator.webserver.CodeLoader.Options {
    def WebScript = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)
  
  /**
   * When the module is disabled, routes is never evaluated, so the code loader is never built
   * either.
   */
  lazy val route: Handler = if (Enabled) GravitySystem.fromRoutes(routes) else Gravity.ForbiddenHandler
  
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("index.html",
                      RouteHelper.withModUser(id)(RouteHelper.buildIndexHtml(codeLoader, id, DeveloperModule.ExtraLookups))),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js",
                          RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic))),
    GravityRoute.pathOnly(Gravity.GET, "info/dashboards",
                          RouteHelper.withModUser(id)(DashboardHandler.infoDashboards)),
    GravityRoute.pathOnly(Gravity.POST, "export-dashboard/*", RouteHelper.withModUser(id)(DashboardHandler.exportDashboard)),
    GravityRoute.pathOnly(Gravity.POST, "infer-schema/*/*", RouteHelper.withModUser(id)(inferSchema)),
    GravityRoute.pathOnly(Gravity.POST, "test-expire-after", RouteHelper.withModUser(id)(testExpireAfter)),
    GravityRoute.pathPrefix("qa", qa.QARoutes.handler),
    codeLoader.route) ++ MongoDBRoute.routes
  
  def inferSchema(user: UserDB.User): Handler =
    seg2((database, collection) =>
           MongoDBRoute.withEntity[List[Json]](aggregation => (_ =>
             inferSchema(database.value, collection.value, aggregation).map(schema => GravityResponse.json(schema.asJson)))))
  
  def inferSchema(database: String, collection: String, aggregation: List[Json]): Task[Schema] =
    if (safe(aggregation)) InferSchema(this, database, collection, aggregation)
    else Task.now(Schema(Nil))
  
  def testExpireAfter(user: UserDB.User): Handler = withJsonBody(json => (_ =>
    json.as[TestExpireAfter] match {
      // The count is sent as the JSON form of its toString.
      case Right(row) => TestExpireAfterLogic.run(row).map(num => GravityResponse.json(num.toString))
      case Left(value) =>
        log.warn(s"Can't parse TestExpireAfter: ${json.noSpaces}: $value")
        // The raw body and the decode error are logged, but only a fixed message goes back with
        // the bad-request response.
        Gravity.BadRequestResponseT("Can't parse TestExpireAfter")
    }))
  
  // Rejects aggregations that write their output with $out or $merge
  def safe(aggregation: List[Json]): Boolean = {
    // Because stages are compared as compact text, [{"$match":{}},{"$out":"x"}] contains "$out"
    // with its quotes and is rejected; a string value equal to "$out" would also match.
    val text = aggregation map (_.noSpaces) mkString "\n"
    val usesOut = (text contains "\"$out\"") || (text contains "\"$merge\"")
    if (usesOut) {
      // $$ writes a literal dollar sign inside the s-interpolator.
      log.info(s"Unsafe aggregation uses $$out or $$merge: $text")
      false
    } else true
  }
  
}

object DeveloperModule {
  
  lazy val config: Config = Elixir.get[Config]
  lazy val MongoProtocol: String = config.getString("elixir.mongo.protocol")
  lazy val ExtraLookups = Map("elx-mongo-protocol" -> MongoProtocol)
  /**
   * A prefix test, so "mongodb" and "mongodb+srv" both count as MongoDB.
   */
  lazy val isMongoDB: Boolean = MongoProtocol.startsWith("mongodb")

  lazy val ExplicitCloneChunks: Int = config.getInt("ambience.developer.explicit-clone-chunks")

}
