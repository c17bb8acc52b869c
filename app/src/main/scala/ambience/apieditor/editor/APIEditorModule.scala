/*
 * Serves the API editor module: the editor page and launcher script, loading and saving API
 * definitions held as JSON strings in a MongoDB collection, and validation, test and JWT endpoints
 * that hand their work to APIEditorManager and ETLRunner. Each editor route is wrapped by
 * withModUser, so its handler receives the current user. Reads match the owner's document, or a
 * published one that passes the user's access filter. Writes match only the owner's document. Ids
 * from the URL go through safeId before they reach HTML or JavaScript.
 */
package ambience.apieditor.editor

import java.io.File
import ambience.apieditor.{APITestCall, JWTInfo}
import ambience.framework.URFilter2.getAccessFilter
import ambience.gravity.GravityHelper
import ambience.module.RouteHelper
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.syntax._
import io.circe.{Json, parser}
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.documentToUntypedDocument
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters.{and, eq => feq, or}
import org.mongodb.scala.model.Updates.{currentDate, set}
import org.mongodb.scala.model.{Filters, Updates}

class APIEditorModule(val projectConfig: ProjectConfig, val mongoDB: MongoDB) extends Module with LoggingHelper2 {
  val id:   String                  = "api-editor"
  val name: String                  = "API Editor"
  val url:  String                  = ""

  implicit val scheduler: Scheduler = Scheduler.global
  val jsonExtension:      String    = ".api.json"
  val yamlExtension:      String    = "api.yaml"

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript:    String = "js/elx-api-client-fastopt.js"
    def WebRootDir:   File   = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Documents in this collection carry _id, name, owner, published, lastModified and api, where
   * api is the definition stored as a JSON string.
   */
  lazy val apiCltn:  RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection[Document]("API"))

  /**
   * Built lazily from routes. The code loader's route is the only entry not wrapped by
   * withModUser.
   */
  lazy val route:    Handler                = GravitySystem.fromRoutes(routes)
  lazy val routes:   List[GravityRoute]     = List(
    GravityRoute.path(GET,  "*/index.html"      ,  withModUser(id, buildIndexHtml)),
    GravityRoute.path(GET,  "*/elx-launcher.js" ,  withModUser(id, buildLauncher)),
    GravityRoute.path(GET,  "*/file"            ,  withModUser(id, getFile)),
    GravityRoute.path(POST, "*/file"            ,  withModUser(id, postFile)),
    GravityRoute.path(POST, "validate"          ,  withModUser(id, postValidate)),
    GravityRoute.path(POST, "test"              ,  withModUser(id, postTest)),
    GravityRoute.path(POST, "generate-jwt"      ,  withModUser(id, postGenerateJWT)),
    codeLoader.route
  )

  import GravityHelper.{seg1, withJsonBody}

  /**
   * The first path segment is the API id. It is sanitized before RouteHelper builds the page with
   * it as an extra value.
   */
  def buildIndexHtml(user: User): Handler = seg1 { apiId =>
    val extras: Map[String, String] = Map("apiId" -> safeId(apiId.value))

    RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
  }

  /**
   * The placeholders are filled by substitute. apiId comes from this module's extras, and i18n and
   * elx-parameters come from RouteHelper.lookup.
   */
  val JSLogic: Template = Template(
   """
      |elx = {};
      |elx.i18n = ${i18n:ui,api};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new EditorFrame("${apiId}"); } );
      |""".stripMargin)

  def buildLauncher(user: User): Handler = seg1 { apiId => request =>
    val extras = Map("apiId" -> safeId(apiId.value))
    // orElse tries extras first, so the sanitized apiId wins over any apiId the shared lookup
    // might also supply.
    val lookup = extras.orElse(RouteHelper.lookup(codeLoader, user, request))

    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
  }

  def getFile(user: User): Handler = seg1 { apiId => request =>
    // The query is id AND (owner OR (accessible AND published)). For example, a non-owner asking
    // for an unpublished document gets NotFoundResponse.
    val hasId       = Filters.eq("_id",       BsonString(apiId.value))
    val isOwner     = Filters.eq("owner", BsonString(user.id))
    val isPublished = Filters.eq("published", true)

    getAccessFilter(user).flatMap { isAccessible =>
      val canSee = and(isAccessible, isPublished)

      apiCltn.findO(and(hasId, or(isOwner, canSee))).firstOptionL.map {
        // The stored api string is parsed back to JSON, and a stored string that is not valid JSON
        // yields a 400 rather than a 500.
        case Some(doc) => extractAPIAsJson(doc) match {
          case Right(api) => GravityResponse.json(buildJson(doc, api))
          case Left (ex ) => log.error(s"Can't parse $apiId: $ex"); BadRequestResponse(s"Can't parse $apiId")
        }
        case None      => NotFoundResponse
      }
    }
  }

  /**
   * Rebuilds the response with the stored metadata plus the parsed definition. lastModified is not
   * included.
   */
  private def buildJson(doc: Document, api: Json): Json = Json.fromFields(List(
    "_id"       -> doc.getString ("_id"      ).asJson,
    "name"      -> doc.getString ("name"     ).asJson,
    "owner"     -> doc.getString ("owner"    ).asJson,
    "published" -> doc.getBoolean("published").asJson,
    "api"       -> api
  ))

  def postFile(user: User): Handler = seg1 { apiId => withJsonBody { json => request =>
    val idFilter    :  Bson = feq("_id",   BsonString(apiId.value))
    val ownerFilter :  Bson = feq("owner", BsonString(user.id))

    // Sets lastModified to the server's current date and stores the request body as a two-space
    // indented JSON string.
    val optUpdates: Option[Bson] = for {
      lastModified <- Some(currentDate("lastModified"))
      api          <- Some(set("api", BsonString(json.spaces2)))
    } yield Updates.combine(lastModified, api)

    optUpdates match {
      // No upsert is requested, so this only changes existing documents. An unknown id, or one
      // owned by someone else, matches 0 and gets NotFoundResponse.
      case Some(updates) => apiCltn.updateOneT(and(idFilter, ownerFilter), updates).map { reply =>
        if (reply.getMatchedCount == 1) OkResponse
        else {
          log.warn(s"Can't update api $apiId with owner ${user.id} (${user.name})")
          NotFoundResponse
        }
      }
      case None => BadRequestResponseT
    }
  } }

  def postValidate(user: User): Handler = withJsonBody { json => request =>
    // The validation result is returned as JSON as-is, whatever it reports.
    APIEditorManager.validate(json).map(GravityResponse.json)
  }

  def postTest(user: User): Handler = withJsonBody { json => request =>
    json.as[APITestCall] match {
      // A failure raised while running the test becomes a 400 carrying the exception text instead
      // of failing the request Task.
      case Right(req) => APIEditorManager.test(req).onErrorRecover { case x =>
        log.error(s"Error in postTest: $x", x)
        BadRequestResponse(s"Exception in test: $x")
      }
      case Left(err) =>
        log.error(s"postTest can't parse $json: $err")
        BadRequestResponseT
    }
  }

  def postGenerateJWT(user: User): Handler = withJsonBody { json => request =>
    json.as[JWTInfo] match {
      case Right(req) =>
        // A missing payload becomes an empty document and a missing secret becomes "". The
        // document is then turned into a JSON string and reparsed into circe Json.
        val payloadDoc: Document         = req.payload match { case Some(p) => Document(p); case None => Document() }
        val doc       : Document         = Document().updated("payload", payloadDoc).updated("secret", req.secret.getOrElse(""))

        parser.parse(BsonToJsonString(doc)) match {
          case Left (_    ) => BadRequestResponseT
          // encodeJWT receives a context built with a fixed "dummy-id" and the current user, along
          // with the original request.
          case Right(json0) => ETLRunner.encodeJWT(ETLRunner.Context("dummy-id", user, json0), req)
        }
      case Left(err) =>
        // the request body may carry the signing secret, so it is not logged
        log.error(s"postGenerateJWT can't parse request: $err")
        BadRequestResponseT
    }
  }

  // keeps only letters, digits and '-' so the id can be embedded in pages and scripts
  private def safeId(s: String): String = s.filter { ch => ch.isLetterOrDigit || ch == '-' }

  /**
   * A document without an api field parses as an empty JSON object, so getFile returns {} for it.
   */
  private def extractAPIAsJson(doc: Document) = parser.parse(doc.get[BsonString]("api").map(_.getValue).getOrElse("{}"))
}
