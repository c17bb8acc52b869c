/*
 * Wires the datasets module's HTTP endpoints into a list of Gravity routes, each wrapped in
 * RouteHelper.withModUser so the handler gets the user resolved for module.id. The index page and
 * the launcher script share one lazily built DynamicCodeLoader that points at the module's client
 * script under its web root. The two schema-inference handlers read a text body and two path
 * segments, decode the body as a JSON array and pass it to the module. A bulk route over datasetsT
 * gives every user unrestricted read and write filters and turns string ids into ObjectIds.
 */
package ambience
package datasets

import java.io.File

import scala.util.Try

import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonNull, BsonValue}
import org.mongodb.scala.bson.BsonObjectId

import api.Datasets
import framework.ElxFrameJs
import gravity.GravityHelper
import module.{RouteHelper, UserDB}

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.CodexFilter
import com.alvator.coredata.Data
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

object AuthRoute {

  /**
   * Client bootstrap served as elx-launcher.js through ElxFrameJs; it sets elx.i18n and
   * elx.parameters from the ${...} placeholders and creates a JSLauncher once the document is
   * ready.
   */
  val JSLogic = Template("""
    |elx = {};
    |elx.i18n = ${i18n:ui,datasets};
    |elx.parameters = ${elx-parameters}
    |$(document).ready(function() { new JSLauncher(); } );
    |""".stripMargin)

}

class AuthRoute(module: DatasetsModule) extends LoggingHelper2 {
  import Gravity._
  import GravityHelper._

  lazy val codeLoaderOptions: CodeLoader.Options =
    new CodeLoader.Options {
      // Script path follows module.id, so an id of "datasets" gives
      // js/elx-datasets-client-fastopt.js.
      val WebScript: String = s"js/elx-${module.id}-client-fastopt.js"
      val WebRootDir: File = module.projectConfig.WebRootDir
    }

  lazy val codeLoader: DynamicCodeLoader =
    new DynamicCodeLoader(codeLoaderOptions)

  import AuthRoute._

  import Collections._
  implicit val scheduler: Scheduler = SystemScheduler.global

  lazy val bulkRoute =
    new codex.BulkRoute("datasets", datasetsT) {
      override def userReadAccessFilter(user: UserDB.User): CodexFilter =
        CodexFilter.All
      override def userWriteAccessFilter(user: UserDB.User): CodexFilter =
        CodexFilter.All

      // Ids that are not valid ObjectId strings are dropped rather than rejected, so a request
      // with only invalid ids produces an In filter over an empty set.
      override def buildIdFilter(ids: Set[String]): CodexFilter =
        CodexFilter.In(
          "_id",
          ids.flatMap(s => Try(BsonObjectId(s)).toOption).toSet)

      // An id that is not a valid ObjectId becomes BsonNull instead of throwing, so "abc" maps to
      // null.
      override def stringToId(id: String): BsonValue =
        Try(BsonObjectId(id)).toOption.getOrElse(new BsonNull)
    }

  /**
   * The code loader's route is placed last in this list, after all the module endpoints.
   */
  lazy val routes = List(
      GravityRoute.path(
        "index.html",
        RouteHelper.withModUser(module.id,  user => RouteHelper.buildIndexHtml(codeLoader, module.id, user))),
      GravityRoute.pathOnly(
        GET,
        "elx-launcher.js",
        RouteHelper.withModUser(module.id, user => ElxFrameJs(codeLoader, JSLogic, user))),

      GravityRoute.path("collections", RouteHelper.withModUser(module.id, user => buildCollectionNames(user))),
      GravityRoute.pathPrefixOnly(POST, "infer-schema", RouteHelper.withModUser(module.id, user => inferSchema(user))),
      GravityRoute.pathPrefixOnly(
        POST,
        "infer-etl-schema",
        RouteHelper.withModUser(module.id, user => inferETLSchema(user))),
      GravityRoute.path("upload", RouteHelper.withModUser(module.id, user => UploadHandler.postUpload(user))),
      GravityRoute.path("upload-zip", RouteHelper.withModUser(module.id, user => UploadHandler.postUploadZip(user))),
      GravityRoute.pathPrefixOnly(POST, "etag", RouteHelper.withModUser(module.id, user => postETag(user))),
      GravityRoute.pathPrefixOnly(POST, "delete-etag", RouteHelper.withModUser(module.id, user => deleteETag(user))),
      GravityRoute.pathPrefixOnly(POST, "build-cache", RouteHelper.withModUser(module.id, user => buildCache(user))),

      GravityRoute.pathPrefix("bulk", bulkRoute.handler),

      codeLoader.route)

  def buildCollectionNames(user: UserDB.User): Handler = { _ =>
    module.buildCollectionNames()
  }

  def inferSchema(user: UserDB.User): Handler =
    // The two path segments after infer-schema are the database and the collection. The body must
    // decode to a JSON array such as [{"$match":{}}]; otherwise the raw body is logged and a bad
    // request is returned.
    withTextBody { jsonString => seg2 { (database, collection) => { _ =>
      decode[List[Json]](jsonString) match {
        case Right(aggregation) =>
          module.inferSchema(user, database.value, collection.value, aggregation).
            map(_.asJson(Data.encodeSchema)).
            map(GravityResponse.json)
        case Left(_) =>
          log.warn(s"Invalid aggregation in infer-schema/$database/$collection: $jsonString")
          BadRequestResponseT
      }
    }}}

  def inferETLSchema(user: UserDB.User): Handler =
    // Same flow as inferSchema, except the two segments name a chainset and a chain and the call
    // goes to module.inferETLSchema.
    withTextBody { jsonString => seg2 { (chainset, chain) => { _ =>
      decode[List[Json]](jsonString) match {
        case Right(aggregation) =>
          module.inferETLSchema(user, chainset.value, chain.value, aggregation).
            map(_.asJson(Data.encodeSchema)).
            map(GravityResponse.json)
        case Left(_) =>
          log.warn(s"Invalid aggregation in infer-etl-schema: $jsonString")
          BadRequestResponseT
      }
    }}}

  def postETag(user: UserDB.User): Handler =
    // The single path segment is the dataset name, passed as a plain string to module.bumpETag.
    seg1 { datasetName => { _ => module.bumpETag(user, datasetName.value) }}

  def deleteETag(user: UserDB.User): Handler =
    seg1 { datasetName => { _ => module.deleteETag(user, datasetName.value) }}

  def buildCache(user: UserDB.User): Handler =
    // The first segment names the cache and the second the dataset it is built from; both are
    // wrapped in Datasets.Name before BuildCache runs.
    seg2 { (cacheName, fromName) => { _ =>
      BuildCache(module, user,
                 Datasets.Name(cacheName.value),
                 Datasets.Name(fromName.value))
    }}
}
