/*
 * Serves the GIS explorer web client by mapping GET and POST paths to handlers, each wrapped by
 * withModUser(id), that load or save explorers, layers, feature properties and datasets through
 * the ExplorerDB bound in Elixir. Handlers answer with JSON, or with a bad-request response when
 * the database returns Left. The launcher script comes from filling the LeafletLogic template:
 * keys produced by extrasT (explorer id, icon list, tile list) take priority, and
 * RouteHelper.lookup supplies the rest. Dataset names of the form "name:subset" pass through merge
 * before being returned.
 */
package ambience.gis.explorer

import scala.util.Try
import scala.jdk.CollectionConverters.*

import io.circe.generic.auto.*
import io.circe.syntax.*
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import monix.eval.Task

import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.webserver.CodeLoader
import com.alvator.webserver.DefaultCodeLoader
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.Gravity
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRoute
import com.alvator.gravity.GravitySystem

import ambience.arch.MongoDBLinkResolver
import ambience.gis.explorer.db.ExplorerDB
import ambience.gis.explorer.db.ExplorerMongoDB
import ambience.gis.explorer.provider.leaflet.IconHelper
import ambience.gis.*
import ambience.gis.Model.DatasetDefinition
import ambience.gravity.GravityHelper.*
import ambience.module.*
import ambience.module.RouteHelper.withModUser
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User

class ExplorerModule(projectConfig: ProjectConfig)
  extends ambience.module.Module,
    PrivilegeSupplier,
    LoggingHelper2:

  import ExplorerModule.*
  import DatasetHelper.*

  val id  = "gis-explorer"
  val name = "GIS Explorer"

  override val url = ""

  // This registration runs during construction just before the Elixir.get below, so the order of
  // these two statements must stay as it is.
  Elixir.register[ExplorerDB, ExplorerMongoDB]

  val explorersDB = Elixir.get[ExplorerDB]
  
  override def requiredPrivileges = 
    List(Privilege("mod-gis-explorer-edit", "Allowed to edit explorer"))

  lazy val route = GravitySystem.fromRoutes(routes)

  /**
   * Both route and routes are lazy, so codeLoader, whose route ends this list, is only built when
   * routing is first needed.
   */
  lazy val routes = 
    GravityRoute.path(GET, "*/index.html", withModUser(id)(buildIndexHtml)) :: 
    GravityRoute.pathOnly(GET, "/*/elx-launcher.js", withModUser(id)(indexLauncher(LeafletLogic)) ) ::
    GravityRoute.path(GET, "", withModUser(id)(getGISExplorer)) :: 
    GravityRoute.path(GET, "layers", withModUser(id)(getLayers)) :: 
    GravityRoute.path(GET, "layer/*", withModUser(id)(getLayerSeg)) :: 
    GravityRoute.path(GET, "feature-props/*", withModUser(id)(getFeaturePropertiesSeg)) :: 
    GravityRoute.path(POST, "save", withModUser(id)(postSave)) :: 
    GravityRoute.path(GET, "dataset/*", withModUser(id)(getDatasetSeg)) :: 
    GravityRoute.pathOnly(GET, "*/datasets", withModUser(id)(getDatasetsForId)) :: 
    codeLoader.route :: 
    Nil

  // == Html =======================================================================================
  
  def buildIndexHtml(user: User): Gravity.Handler =
    // The first path segment becomes the explorerId value in the index page.
    seg1 { explorerId =>
      request =>
        RouteHelper.buildIndexHtml(codeLoader, "gis-explorer", Map("explorerId" -> explorerId.value), user)(request)
    }

  def indexLauncher(template: Template)(user: User): Gravity.Handler =
    seg1{ explorerId =>
      request =>
        for
          extras <- extrasT(explorerId)
        yield
          // Map.orElse yields a partial function in which keys from extras win and any other key
          // falls through to the shared lookup; lift turns it into the Option-returning form that
          // substitute uses.
          val lookup = extras.orElse( RouteHelper.lookup(codeLoader, user, request) )
          GravityResponse.javascript(template.substitute(lookup.lift))
    }

  def extrasT(explorerId: Segment): Task[Map[String, String]]  =
    IconHelper.buildIconList().map{ list =>
      val tileList =
        // tileConfigList holds Option values, so a config entry that failed to decode is encoded
        // as JSON null, giving for example [{...},null].
        tileConfigList.map(_.asJson.noSpaces).mkString("[", ",", "]")
      val iconList = list.map(s => quote(s)).mkString("[", ",", "]")
  
      Map(
        "explorerId" -> jsStringContent(explorerId.value),
        "iconList"   -> iconList,
        "tileList"   -> tileList,
      )
    }

  // == GIS Explorer ===============================================================================
  
  def getGISExplorer(user: User): Gravity.Handler =
    request =>
      // id is required and name defaults to the empty string; without id the handler answers with
      // a bad request and never reaches the database.
      request.parameter("id").map{ id =>
        val name = request.parameter("name").getOrElse("")
        val link = MongoDBLinkResolver.LinkJson(id, name)

        explorersDB.load(user, link)
          .map {
            case Left(msg) => BadRequestResponse(msg)
            case Right(value) => GravityResponse.json(value)
          }
      }
      .getOrElse( BadRequestResponseT("Missing parameter 'id'") )

  def postSave(user: User): Gravity.Handler =
    withJsonBody { explorer => request =>
      explorersDB.save(user, explorer)
        .map {
          case Left(msg) => BadRequestResponse(msg)
          // The value returned by save is discarded, and a success answers with an empty OK.
          case Right(value) => Gravity.OkResponse()
        }
    }

  // == Datasets ===================================================================================

  def getDatasetsForId(user: User): Gravity.Handler =
    seg1{ expId =>
      request =>
        for
          reply <- GetDatasets(user, expId.value)
        yield
          // Names of the form "dataset:subset" are rewritten before the definitions are
          // serialised.
          val dtos = merge(reply)
          GravityResponse.json(dtos.asJson)
    }

  // == Layers =====================================================================================
  
  def getLayers(user: User): Gravity.Handler =
    request =>
      // Every layer in the list is returned in one JSON array.
      explorersDB.layerList().map {
        case Left(msg) => Gravity.BadRequestResponse(msg)
        case Right(list) =>
          val json = list.asJson
          GravityResponse.json(json)
      }

  def getLayerSeg(user: User): Gravity.Handler = seg1 { id => request =>
    explorersDB.loadLayer(id.value)
      .map {
        case Left(msg) => Gravity.BadRequestResponse(msg)
        case Right(json) => GravityResponse.json(json)
      }
  }
    
  def getFeaturePropertiesSeg(user: User): Gravity.Handler = seg1 { layerName => request =>
    // The path segment is used as the layer name when looking up feature properties.
    explorersDB.loadGeoJsonFeatureProperties(layerName.value)
      .map {
        case Left(msg) => Gravity.BadRequestResponse(msg)
        case Right(list) =>
          GravityResponse.json(list)
      }
  }

  // ===============================================================================================

  lazy val codeLoaderOptions = new CodeLoader.Options:
    def WebScript: String = "js/elx-gis-explorer-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir

  lazy val codeLoader = DefaultCodeLoader(codeLoaderOptions)

  // -----------------------------------------------------------------------------------------------
  
  def quote(s: String) = "\"" + s + "\""

  private def jsStringContent(s: String): String =
    s.map { c =>
      if c.isLetterOrDigit || c == '-' || c == '_' || c == '.' then c.toString
      else "\\u%04x".format(c.toInt)
    }.mkString

  lazy val tileConfigList =
    // If the path is missing or is not a list, Try fails and the tile list is empty instead of
    // construction failing.
    Try(projectConfig.pc.getList("modules.gis-explorer.tiles").asScala.toList)
      .getOrElse(List())
      .map{ getTileConfig }

  /**
   * Renders the config value as concise JSON and decodes it, so a malformed entry yields None
   * instead of an exception.
   */
  def getTileConfig(c: ConfigValue): Option[TileConfig] =
    val str = c.render(ConfigRenderOptions.concise)
    io.circe.parser.decode[TileConfig](str).toOption

  // Names of the form "dataset:subset" are split when the plain dataset is also present
  def merge(dds: Seq[DatasetDefinition]): Seq[DatasetDefinition] =
    // Only names without a colon count as plain datasets that a subset can attach to.
    val ddPlainNames = dds.map(_.name).filterNot( _.contains(":") )
    
    def mergeOne(dd: DatasetDefinition): DatasetDefinition =
      val idx = dd.name.indexOf(":")
      if idx >= 0 then
        val dsName = dd.name.substring(0, idx)
        val subsetName = dd.name.substring(idx + 1)
        // The name is split at the first colon. With names "roads", "roads:2020" and
        // "rivers:2019", the second becomes name "roads" with subset "2020". The third stays
        // unchanged because no plain "rivers" exists. "a:b:c" would become name "a" with subset
        // "b:c" if "a" is present.
        if ddPlainNames.contains(dsName) then dd.copy(name = dsName, subset = subsetName) else dd
      else dd
    
    dds.map(mergeOne)
    
  

end ExplorerModule

// =================================================================================================

object ExplorerModule:

  /**
   * Decoded by circe from each entry under modules.gis-explorer.tiles. center and zoom may be
   * absent, while a missing name, attribution or url makes the whole entry fail to decode.
   */
  final case class TileConfig
    (
      name: String, 
      attribution: String, 
      url: String, 
      center: Option[Center], 
      zoom: Option[Int]
    )

  final case class Center(lat: Double, lng: Double)

  // ===============================================================================================
    
  val LeafletLogic = Template(
   """
     |elx = {};
     |elx.i18n = ${i18n:ui,explorer};
     |elx.parameters = ${elx-parameters};
     |elx.iconList = ${iconList};
     |elx.tileList = ${tileList};
     |$(document).ready(function() { new GISLauncher("${explorerId}"); } );
     |""".stripMargin
  )

  // ===============================================================================================


end ExplorerModule
