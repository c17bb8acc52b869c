/*
 * Provides the ETL web module: building it runs registration, artifact and pool setup, then
 * exposes one route tree per request user. RouteHelper.withUser passes the user to authRoute,
 * which joins the privileged routes (page, script loader, uploads, bulk operations, chainset
 * documents, add) with endpoint and listing routes that skip the module privilege check. Each
 * endpoint route reads a chainset name and a chain name from two path segments and hands an
 * EndpointRequest with a fixed mode to the ChainSetManager. Adding a chainset reads a JSON body,
 * builds either a copy of an existing chainset or a blank one, and saves it through the document
 * route.
 */
package ambience
package etl

import ambience.api.ChainSetAPI.*
import ambience.arch.Arch
import ambience.codex.*
import ambience.etl.endpoint.EndpointRequest
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper
import ambience.module.RouteHelper.withModUser
import ambience.module.UserDB.User
import ambience.module.{Module, ProjectConfig, RouteHelper}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor.{Add, JsonPath, Remove}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

class ETLManagementModule(projectConfig: ProjectConfig) extends Module, LoggingHelper2:

  val id                                        = "etl"

  val name                                      = "ETL"

  val url                                       = s"$id/index.html"

  val EmptyArray: Json                          = Json.fromValues(Nil)

  val EmptyObject: Json                         = Json.fromFields(Nil)

  ModuleRegistration.init()

  val workgroupSupport                          = new WorkgroupSupport(this)

  /**
   * Lazy, so the manager is looked up on first use, which comes after the registration and setup
   * calls in the constructor have run.
   */
  lazy val chainsetManager                      = Elixir.get[ChainSetManager]

  /**
   * The document route is built with the same privilege name, "mod-etl", that modRoutes checks.
   */
  lazy val docRoute                             = new UUIDDocumentRoute(chainsetManager, s"mod-$id")

  lazy val bulkRoute                            = BulkRoute(
    "etl", 
    ETLCollections.chainsetsCltnT
  )

  ArtifactSupplier.register()

  SetupPools()

  /**
   * The launcher script template that ElxFrameJs serves for elx-launcher.js; its ${...}
   * placeholders are left unfilled here.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,etl-core};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )

  lazy val codeLoaderOptions                    = new CodeLoader.Options {

    def WebScript: String = "js/elx-etl-core-client-fastopt.js"

    def WebRootDir          = projectConfig.WebRootDir
    
  }

  lazy val codeLoader: DynamicCodeLoader        = DynamicCodeLoader(codeLoaderOptions)

  // Copies an existing chainset when copyFrom is given, otherwise starts from a blank one
  def prepareNewChainSet(user: User, name: ChainSetName, copyFrom: ChainSetId, workgroupId: String): Task[Json] =
    // An empty copyFrom id picks the blank chainset without a lookup; otherwise the source is
    // fetched and copied.
    if (copyFrom.chainsetId.isEmpty) Task.now(blankChainSet(user, name, workgroupId)) 
    else
      chainsetManager.get(user, copyFrom.chainsetId) map {reply =>
        // A source that cannot be found is logged and replaced by a blank chainset, so the request
        // still succeeds rather than failing.
        reply map copy(user, name, workgroupId) getOrElse {
          log.warn(s"Can't locate chainset $copyFrom, using blank")
          blankChainSet(user, name, workgroupId)
        }
      }

  /**
   * Builds a function that drops the source's _id and overwrites name, owner and workgroups,
   * keeping every other field such as description, access and chains. Removing _id keeps the saved
   * copy from carrying the source's id.
   */
  def copy(user: User, name: ChainSetName, workgroupId: String): Json => Json =
    val actions = 
      Remove(JsonPath("_id")) ::
      Add(None, "name",       Json.fromString(name.chainsetName)) ::
      Add(None, "owner",      Json.fromString(user.id)) ::
      Add(None, "workgroups", workgroupArrayJson(workgroupId)) ::
      Nil

    sourceChainSet => com.alvator.coredata.JsonProcessor.run(actions, sourceChainSet)

  def workgroupArrayJson(workgroupId: String): Json = Json.fromValues(
    Arch.opts(workgroupId).map(Json.fromString).toList
  )

  /**
   * A blank chainset is enabled, has an empty description, no access roles and an empty chains
   * object.
   */
  def blankChainSet(user: User, name: ChainSetName, workgroupId: String): Json = {
    val ret = Json.fromFields(Seq(
      "name"        -> Json.fromString(name.chainsetName),
      "description" -> Json.fromString(""),
      "owner"       -> Json.fromString(user.id),
      "access"      -> Json.obj("roles" -> EmptyArray),
      "enabled"     -> Json.fromBoolean(true),
      "workgroups"  -> workgroupArrayJson(workgroupId),
      "chains"      -> EmptyObject
    ))
    log.info(s"Blank ChainSet: ${ret.spaces2}")
    ret
  }
  
  /**
   * The loader is read once when this lazy value is first used, so every user's page is built with
   * the same code loader.
   */
  lazy val indexHtml: User => Handler =
    val loader = codeLoader
    (user) => RouteHelper.buildIndexHtml(loader, id, user)

  val route = RouteHelper.withUser(authRoute)

  def authRoute(user: User): Gravity.Handler =
    GravitySystem.fromRoutes(
      (modRoutes(user) ++ nonModRoutes(user)).toList
    )

  def modRoutes(user: User): Vector[GravityRoute] =
    // Users without the "mod-etl" privilege get an empty vector here, leaving them only the
    // endpoint and listing routes.
    if (user.privileges contains s"mod-$id")
      Vector(
        codeLoader.route,
        GravityRoute.path("index.html", indexHtml(user)),
        GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id, user => ElxFrameJs(codeLoader, JSLogic, user))),
        GravityRoute.pathOnly(POST, "add", postAdd(user)),

        GravityRoute.pathOnly(POST, "upload", UploadLogic.postUpload(user)),
        GravityRoute.pathOnly(POST, "upload-zip", UploadLogic.postUploadZip(user)),

        GravityRoute.pathPrefix("bulk", bulkRoute.handler),

      ) ++ docRoute.routes(user).toVector
    else Vector.empty

  // Routes that do not require the module privilege
  def nonModRoutes(user: User): Vector[GravityRoute] = Vector(

    GravityRoute.pathPrefix(
      "endpoint",
      endpointHandler(user, ChainSetManager.JsonMode)
    ),
    GravityRoute.pathPrefix(
      "endpoint-record",
      endpointHandler(user, ChainSetManager.JsonRecordMode)
    ),
    GravityRoute.pathPrefix(
      "endpoint-stream",
      endpointHandler(user, ChainSetManager.JsonStreamedMode)
    ),
    GravityRoute.pathPrefix(
      "endpoint-bytes",
      endpointHandler(user, ChainSetManager.BytesMode)
    ),
    GravityRoute.pathPrefix(
      "endpoint-redirect",
      endpointHandler(user, ChainSetManager.RedirectMode)
    ),

    GravityRoute.path("available-chainsets", getAvailableChainsets(user)),
    GravityRoute.path("dataset-chainsets", getMarkedChainsets(user, DatasetEndpoint)),
    GravityRoute.path("validation-chainsets", getMarkedChainsets(user, ValidationEndpoint)),
    GravityRoute.path("redirect-chainsets", getMarkedChainsets(user, RedirectEndpoint))
  )

  def getAvailableChainsets(user: User): Handler =
    request =>
      ChainSetAPIImpl.getChainsets(user) map {reply => 
        GravityResponse.json(reply.asJson) 
      }
      
  /**
   * Returns only the chainsets that carry the given marker, e.g. DatasetEndpoint for the
   * dataset-chainsets path.
   */
  def getMarkedChainsets(user: User, marker: Marker): Handler =
    request =>
      ChainSetAPIImpl.getChainsetsWithMarker(user, marker) map {reply => 
        GravityResponse.json(reply.asJson) 
      }

  def endpointHandler(user: User, endpointMode: ChainSetManager.EndpointMode): Handler = 
    import GravityHelper.seg2

    seg2{ (chainSetName, chainName) =>
        endpointHandler2(user, endpointMode)(chainSetName, chainName)
      }

  /**
   * The mode chosen in nonModRoutes decides how the manager answers, e.g. the endpoint-bytes
   * prefix passes BytesMode.
   */
  def endpointHandler2(user: User, endpointMode: ChainSetManager.EndpointMode)(chainSetName: Segment, chainName: Segment): Handler =
    request =>
      val req = EndpointRequest(request, user, ChainSetName(chainSetName.value), chainName.value, endpointMode)
      chainsetManager.endpointRoute(req)

  def postAdd(user: User): Handler =
    import GravityHelper.jsonT

    // name and copyFrom must both be strings, or the for-expression yields None and the request is
    // rejected; workgroupId defaults to "". For example, {"name":"A","copyFrom":""} saves a blank
    // chainset named A, while {"name":"A"} gets a bad request.
    request => jsonT(request) flatMap {
      case Some(json) =>

        val ret = for
          rawChainsetName <- json.hcursor.downField("name").as[String].toOption
          name            <- Some(ChainSetName(rawChainsetName))
          chainsetId      <- json.hcursor.downField("copyFrom").as[String].toOption map {raw => ChainSetId(raw)}
          workgroupId     <- Some(json.hcursor.downField("workgroupId").as[String].toOption.getOrElse(""))
        yield prepareNewChainSet(user, name, chainsetId, workgroupId) flatMap {chainsetJson =>
          docRoute.save(user, chainsetJson)
        }

        ret getOrElse {
          log.warn(s"Unable to add - bad json: ${json.noSpaces}")
          BadRequestResponseT("Can read json params")
        }

      // A body that does not parse as JSON is rejected before any field is read.
      case None =>
        BadRequestResponseT("Can't parse json")
    }

  
end ETLManagementModule
