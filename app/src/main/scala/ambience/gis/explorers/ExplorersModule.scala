/*
 * Serves the GIS explorers web area. Each route first resolves the user through the OAuth2 client,
 * then renders the index page or a JavaScript launcher filled with dataset and provider lists, or
 * handles explorer documents: fetching, adding, uploading and bulk editing. A new explorer starts
 * either from a provider's blank template or from a copy of an existing explorer with its identity
 * fields rewritten, and is then saved through the UUID document route. A fetched explorer is
 * deep-merged over its provider's blank explorer before it is returned. Paths not matched by the
 * earlier routes reach the final catch-all entry, which hands them to the document route.
 */
package ambience.gis.explorers
import ambience.api.Datasets
import ambience.codex.{BulkRoute, UUIDDocumentRoute}
import ambience.gis.explorer.db.ExplorerMongoDB
import ambience.gis.explorer.provider.MapProvider
import ambience.gis.{Collections, DatasetHelper, Model}
import ambience.gravity.GravityHelper
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User
import ambience.module._
import com.alvator.api.AuditAPI.{Component, AuditAppender}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.json.JsonLens
import com.alvator.webserver.{Avatar, CodeLoader, DefaultCodeLoader}
import io.circe.Decoder.Result
import io.circe.Json
import monix.eval.Task
import monocle.Optional

object ExplorersModule {
  /**
   * ${datasetList} and ${providersList} are filled by extrasT; the other placeholders are resolved
   * by RouteHelper.lookup.
   */
  val Logic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,explorers};
      |elx.parameters = ${elx-parameters};
      |elx.explorers = {"datasetList" : ${datasetList}, "providersList" : ${providersList}};
      |$(document).ready(function() { new ExplorersFrame(); } );
      |""".stripMargin)

  /**
   * Reads the top-level "provider" field as a string. It gives None when the field is missing or
   * not a string, so callers fall back to an empty provider id.
   */
  val Provider: Optional[Json, String] = JsonLens.root.selectDynamic("provider").string

  /**
   * Picks the provider from the stored explorer's provider field, using an empty id when the field
   * is absent, and lets that provider check the upload structure.
   */
  def testExplorer(json: Json): Result[Json] = {
    val provider = Model.ProviderId(ExplorerMongoDB.ProviderLens.getOption(json).getOrElse(""))
    MapProvider.get(provider).testUploadStructure(json)
  }
}

class ExplorersModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender, oAuth2Client: CustomOAuth2Client)
    extends Module with PrivilegeSupplier with LoggingHelper2 {
  import ExplorersModule._

  val id: String = "gis-explorers"
  val name: String = "GIS Explorers"
  val url: String = id + "/index.html"

  lazy val AuditComponent: Component = Component(id, "main")
  lazy val datasets: Datasets = Elixir.get[Datasets]
  lazy val avatar: Avatar = new Avatar(projectConfig)

  /**
   * Used twice: as the set passed to the manager, and as the launcher's providersList array, which
   * renders List("Leaflet") as ["Leaflet"].
   */
  val ProvidersList = List("Leaflet")
  lazy val explorerManager = new ExplorerManager(this, ProvidersList.toSet)

  lazy val docRouteForExplorers = new UUIDDocumentRoute(explorerManager, "mod-gis-explorers-edit")
  lazy val bulkRoute = new BulkRoute(id, Collections.explorerT)
  val workgroupSupport = new WorkgroupSupport(this)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = "js/elx-gis-explorer-client-fastopt.js"
    def WebRootDir: java.io.File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions)

  // PrivilegeSupplier
  def requiredPrivileges: List[Privilege] = List(Privilege("mod-gis-explorers-edit", "Allowed to edit explorers metadata (eg. role access)"))

  import Gravity._
  /**
   * Lazy because routes is declared after it; a plain val would read routes before it was
   * initialised.
   */
  lazy val route: Handler = GravitySystem.fromRoutes(routes)
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path(GET, "index.html", withModUser(buildIndexHtml)),
    GravityRoute.pathOnly(GET, "elx-launcher.js", RouteHelper.withModUser(id)(indexLauncher(Logic))),
    GravityRoute.path(GET, "data/*", withModUser(getDataSeg)),
    GravityRoute.path(POST, "add", withModUser(postAdd)),
    GravityRoute.path(GET, "datasets", withModUser(DatasetHelper.getDatasets)),
    GravityRoute.path(GET, "dataset/*", withModUser(DatasetHelper.getDatasetSeg)),
    GravityRoute.path(POST, "upload", RouteHelper.withModUser(id)(UploadHandler.postUpload)),
    GravityRoute.path(POST, "upload-zip", RouteHelper.withModUser(id)(UploadHandler.postUploadZip)),
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all(withModUser(user => docRouteForExplorers.route(user).handler))
  )

  /**
   * Either explorers privilege admits the user; anyone else gets ForbiddenHandler instead of the
   * wrapped handler.
   */
  def withModUser(fn: User => Handler): Handler = oAuth2Client.approveWithUser { user =>
    if (isValidGroup(user)) fn(user) else ForbiddenHandler
  }

  private def isValidGroup(user: User): Boolean = {
    user.privileges.contains("mod-gis-explorers") ||
    user.privileges.contains("mod-gis-explorers-edit")
  }

  def buildIndexHtml(user: User): Handler = request => RouteHelper.buildIndexHtml(codeLoader, "gis-explorers", Map.empty[String, String], user)(request)

  def indexLauncher(template: Template)(user: User): Handler = request => {
    extrasT(user).map { extras =>
      // extras is tried first, so its two keys win over the shared lookup; lift turns an unknown
      // key into None for the template.
      val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
      GravityResponse.javascript(template.substitute(lookup.lift))
    }
  }

  def extrasT(user: User): Task[Map[String, String]] = {
    datasets(user).map(datasets => {
      // Dataset names go through Json.fromString, so quotes are escaped; List("roads","rivers")
      // becomes ["roads","rivers"].
      val providers = ProvidersList.map(i => "\"" + i + "\"").mkString("[", ",", "]")
      val datasetList = datasets.map(i => Json.fromString(i).noSpaces).mkString("[", ",", "]")
      Map("datasetList" -> datasetList, "providersList" -> providers)
    })
  }

  def prepareNewExplorer(user: User, name: Model.ExplorerName, copyFrom: Model.ExplorerId,
                         providerId: Model.ProviderId, workgroupOpt: Option[String]): Task[Json] = {
    val provider = MapProvider.get(providerId)
    // An empty copyFrom means "start blank". An unknown source id also falls back to a blank
    // explorer after a warning, so the add never fails because the copy source is missing.
    if (copyFrom.value.isEmpty)
      Task.now(provider.blankExplorer(user, name))
    else {
      explorerManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name, workgroupOpt)).getOrElse {
          log.warn(s"Can't locate explorer $copyFrom, using blank")
          provider.blankExplorer(user, name)
        }
      }
    }
  }

  /**
   * Returns a function so it can be mapped over the looked-up explorer. It drops the source's _id,
   * sets name and owner, and replaces workgroups with [wg], or [] when no workgroup is given.
   */
  def copy(user: User, name: Model.ExplorerName, workgroupOpt: Option[String]): Json => Json = {
    val json = workgroupOpt match {
      case Some(wg) => Json.fromValues(List(Json.fromString(wg)))
      case None     => Json.fromValues(Nil)
    }
    val wga = JsonProcessor.Add(None, "workgroups", json)
    val actions = List(
      JsonProcessor.Remove(JsonProcessor.JsonPath("_id")),
      JsonProcessor.Add(None, "name", Json.fromString(name.value)),
      JsonProcessor.Add(None, "owner", Json.fromString(user.id)),
      wga
    )
    explorer => JsonProcessor.run(actions, explorer)
  }

  /**
   * The single path segment is the explorer id; a missing explorer gives 404.
   */
  def getDataSeg(user: User): Handler = GravityHelper.seg1(id => { request =>
    explorerManager.get(user, id.value).map {
      case Some(json) =>
        val provider = MapProvider.get(Model.ProviderId(Provider.getOption(json).getOrElse("")))
        val merged = mergeJson(user, json, provider)
        GravityResponse.json(merged)
      case None => NotFoundResponse()
    }
  })

  def postAdd(user: User): Handler = GravityHelper.withJsonBody(json => { request =>
    val params =
      // All three fields must be strings, or the request gets 400. copyFrom must be present, but
      // it may be "" to request a blank explorer. workgroup is optional.
      for {
        name <- json.hcursor.downField("name").as[String].toOption.map(Model.ExplorerName.apply)
        copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(Model.ExplorerId.apply)
        providerId <- json.hcursor.downField("providerId").as[String].toOption.map(Model.ProviderId.apply)
      } yield (name, copyFrom, providerId)
    val workgroupOpt = json.hcursor.downField("workgroup").as[String].toOption
    params match {
      case Some((name, copyFrom, providerId)) =>
        prepareNewExplorer(user, name, copyFrom, providerId, workgroupOpt)
          .flatMap(explorerJson => docRouteForExplorers.save(user, explorerJson))
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        Gravity.BadRequestResponseT
    }
  })

  // Fills in the provider's blank explorer defaults underneath the stored json
  def mergeJson(user: User, json: Json, provider: MapProvider): Json = {
    // Stored values take precedence in deepMerge and nested objects merge key by key: blank
    // {"zoom":3,"name":""} with stored {"name":"Roads"} gives {"zoom":3,"name":"Roads"}.
    val that = provider.blankExplorer(user, Model.ExplorerName())
    that deepMerge json
  }

  /**
   * Unwraps each dataset id to its plain string for the launcher's datasetList.
   */
  def datasets(user: User): Task[List[String]] = datasets.getDatasets(user).map(_.map(_.value))
}
