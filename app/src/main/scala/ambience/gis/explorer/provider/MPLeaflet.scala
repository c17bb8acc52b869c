/*
 * Creates, repairs, migrates and saves Leaflet map explorer documents held as circe Json. The
 * companion object holds lenses into the explorer JSON and builds a blank explorer; the class
 * connects these to the MapProvider contract. An upload is resolved, then has its access roles,
 * enabled flag, auto-refresh and per-layer enabled flags filled in, then is migrated, and finally
 * must decode as GISLeafletExplorer. Saving copies only five map sections from the incoming JSON
 * onto the stored document with the same id and owner, and stamps lastModified.
 */
package ambience.gis.explorer.provider

import ambience.framework.{DocumentManager2, UUIDDocumentManager2}
import ambience.gis.Model.{ExplorerName, ProviderId}
import ambience.gis.explorer.db.ExplorerMongoDB.IdLens
import ambience.gis.explorer.provider.leaflet.MigratorLeaflet2
import ambience.gis.explorer.provider.leaflet.models.Model1.AutoRefresh
import ambience.gis.provider.mpleaflet.Model.{leafletProvider, GISLeafletExplorer}
import ambience.gis.{provider, Model}
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor.{Default, Extend, JsonPath, run}
import com.alvator.json.JsonLens
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.{Decoder, Encoder, Json, JsonNumber, JsonObject}
import monix.eval.Task
import monocle.Optional
import org.bson.{BsonArray, BsonDocument}
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object MPLeaflet {

  // To access generic json
  val EnabledLens: Optional[Json, Boolean] =
    // Each lens ends in a type selector, so getOption gives None when a step on the path is
    // missing or holds a different JSON type.
    JsonLens.root.legendControl.enabled.boolean
  val PositionLens: Optional[Json, String] =
    JsonLens.root.legendControl.jsonOptions.position.string
  val CollapsedLens: Optional[Json, Boolean] =
    JsonLens.root.legendControl.jsonOptions.collapsed.boolean
  val GroupByLayersLens: Optional[Json, Boolean] =
    JsonLens.root.legendControl.jsonOptions.groupByLayers.boolean
  val ColumnsLens: JsonLens =
    JsonLens.root.legendControl.jsonOptions.columns

  /**
   * This reaches the layers array under mapInfo, not the top-level layers array that explorerJson
   * creates.
   */
  val GeoLayerLens: Optional[Json, Vector[Json]] =
    JsonLens.root.mapInfo.layers.arr

  val AccessLens: Optional[Json, JsonObject] =
    JsonLens.root.access.obj

  /**
   * Both parameters default to empty strings, so the provider's default explorer has no owner and
   * no name. Every number literal here parses, so the throw branches do not fire. The map starts
   * at zoom 12, with zoom limited to the range 12 to 13.
   */
  def explorerJson(user: String = "", name: String = ""): Json =
    Json.obj(
      "version" -> Encoder.encodeString(provider.mpleaflet.Model.version),
      "name"    -> Encoder.encodeString(name),
      "owner"   -> Encoder.encodeString(user),
      "access" -> Json.obj(
        "roles" -> Json.arr()
      ),
      "enabled"  -> Json.True,
      "provider" -> Model.ProviderId.codec(leafletProvider),
      "mapSettings" -> Json.obj(
        "center" -> Json.obj(
          "lat" -> Json.fromJsonNumber(JsonNumber.fromString("0").getOrElse(throw new Exception("Invalid json number."))),
          "lng" -> Json.fromJsonNumber(JsonNumber.fromString("0").getOrElse(throw new Exception("Invalid json number.")))
        ),
        "zoom"    -> Json.fromJsonNumber(JsonNumber.fromString("12").getOrElse(throw new Exception("Invalid json number."))),
        "minZoom" -> Json.fromJsonNumber(JsonNumber.fromString("12").getOrElse(throw new Exception("Invalid json number."))),
        "maxZoom" -> Json.fromJsonNumber(JsonNumber.fromString("13").getOrElse(throw new Exception("Invalid json number.")))
      ),
      "layerControl" -> Json.obj(
        "enabled"       -> Json.True,
        "hideSingleBase"-> Json.True,
        "collapsed"     -> Json.True,
        "tiles"         -> Json.arr(),
        "layers"        -> Json.arr()
      ),
      "legendControl" -> Json.obj(
        "enabled" -> Json.True,
        "jsonOptions" -> Json.obj(
          "position"      -> Json.fromString("bottomleft"),
          "collapsed"     -> Json.False,
          "groupByLayers" -> Json.True,
          "columns"       -> Json.fromJsonNumber(JsonNumber.fromString("1").getOrElse(throw new Exception("Invalid json number."))),
          "canFilter"     -> Json.False
        )
      ),
      "layers"   -> Json.arr(),
      "controls" -> Json.arr()
    )
}

class MPLeaflet extends LoggingHelper2 with MapProvider {

  /**
   * Built with no user and no name, so it only provides structure and defaults.
   */
  override val default: Json   = MPLeaflet.explorerJson()
  val migrator: MigratorLeaflet2 = new MigratorLeaflet2 {}

  override val version: String = provider.mpleaflet.Model.version
  override val id: ProviderId  = ProviderId("Leaflet")

  override def blankExplorer(user: User, name: ExplorerName): Json =
    MPLeaflet.explorerJson(user.name, name.value)

  import MPLeaflet._

  override def save(user: User, explorer: Json): Task[Either[String, Unit]] = {
    // When the JSON has no id, the lookup uses an empty string as the id.
    val id = IdLens.getOption(explorer).getOrElse("")
    // All three conditions must match: the id, the calling user as owner, and an existing name
    // field. This keeps a save from touching another user's explorer.
    val filters =
      Filters.and(
        UUIDDocumentManager2.withId(id),
        UUIDDocumentManager2.owner(user),
        DocumentManager2.exists("name")
      )

    val newDoc = Document(explorer.noSpaces)

    // Only the first matching document is used; no match ends with a Left that names the id.
    explorerCol.findOneO(filters).toListL.flatMap { reply =>
      reply.headOption match {
        case None => Task.now(Left("GISExplorer not found with id:" + id))
        case Some(head) =>

      // All five sections must be present with the expected BSON types. If any one is missing, the
      // whole save fails. Other incoming fields such as name, access or enabled are ignored, so
      // the stored values stay.
      val updateOpt = for {
      mapSettings <- newDoc.get[BsonDocument]("mapSettings")
      layerControl <- newDoc.get[BsonDocument]("layerControl")
      legendControl <- newDoc.get[BsonDocument]("legendControl")
      layers <- newDoc.get[BsonArray]("layers")
      controls <- newDoc.get[BsonArray]("controls")
    } yield {
      (mapSettings, layerControl, legendControl, layers, controls)
    }

      updateOpt match {
        case Some((mapSettings, layerControl, legendControl, layers, controls)) =>

          val document = head
            .updated("mapSettings", mapSettings)
            .updated("layerControl", layerControl)
            .updated("legendControl", legendControl)
            .updated("layers", layers)
            .updated("controls", controls)

          val updatedDoc =
            // The timestamp comes from the provider's clock, not from the incoming JSON.
            document.updated("lastModified" -> BsonDateTime(clock.now()))

          explorerCol
            .replaceOneT(filters, updatedDoc)
            .map(_ => Right(()))
            .onErrorRecover {
              case ex => Left("Update failed: " + ex.getMessage)
            }
        case None => Task.now(Left("Problem updating document on save"))
      }
    }
    }
  }

  /**
   * When migration fails, the error is dropped and the repaired JSON is decoded as it is. On
   * success the result is the migrated JSON, not the input.
   */
  override def testUploadStructure(json: Json): Decoder.Result[Json] = {
    val fixed = fixExplorerJson(resolveJson(json))
    val j = migrate(fixed) match {
      case Left(_) => fixed
      case Right(result) => result.json
    }
    j.as[GISLeafletExplorer].map(_ => j)
  }

  /**
   * compose applies right to left: fixEnabled runs first, then fixAutoRefresh, then fixAccess, and
   * fixGeoLayerEnabled runs last.
   */
  def fixExplorerJson(json: Json): Json =
    (fixGeoLayerEnabled _ compose fixAccess compose fixAutoRefresh compose fixEnabled)(
      json
    )

  def fixAccess(json: Json): Json = {
    val a = Extend(Some(JsonPath("access")),"roles", Json.fromValues(Nil))
    run(a)(json)
  }

  def fixEnabled(json: Json): Json = {
    val a = Default(None,"enabled", Json.True)
    run(a)(json)
  }

  def fixAutoRefresh(json: Json): Json = {
    // The fallback is a disabled refresh of 10 minutes, encoded through circe generic derivation
    // and placed at mapInfo.autoRefresh.
    val refresh = AutoRefresh(enabled = false, "minutes", 10)
    val a = Default(Some(JsonPath("mapInfo")),"autoRefresh", refresh.asJson)
    run(a)(json)
  }

  def fixGeoLayerEnabled(json: Json): Json = {
    val a = Default(None,"enabled", Json.True)

    // When mapInfo.layers is missing, the list is empty, so no layer gets a default.
    val ls = GeoLayerLens.getOption(json).getOrElse(Vector.empty)

    // The enabled default is run on each layer object on its own, so a layer that already has
    // enabled set keeps its value.
    GeoLayerLens.replace(ls.map(j => run(a)(j)))(json)
  }

  /**
   * Delegates to the MigratorLeaflet2 instance created with the provider.
   */
  override def migrate(json: Json): Either[String, MigrationResult] = migrator.run(json)
}
