/*
 * Defines the JSON-serialisable model of a Leaflet map explorer: its map settings, access roles,
 * layer and legend controls, layers and UI controls. Circe codecs for most case classes are
 * derived automatically through generic.auto. The Layer and DataSource hierarchies have
 * hand-written codecs instead: decoding tries each concrete decoder in a fixed order and keeps the
 * first success, and encoding dispatches on the runtime class. Neither writes a type
 * discriminator, so which subtype a JSON object becomes depends only on which fields it carries.
 * Control's wrapper ids, types and names are written as bare JSON strings.
 */
package ambience.gis.provider.mpleaflet

import ambience.gis.Model.{DatasetId, ExplorerId, ExplorerName, ProviderId}
import io.circe.generic.auto._
import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.syntax._

object Model {

  val version: String        = "2.0"
  val leafletProvider        = ProviderId("Leaflet")
  
  final case class GISLeafletExplorer(_id:ExplorerId,
                                      name:ExplorerName,
                                      version:String,
                                      provider:ProviderId,
                                      enabled:Boolean,
                                      owner:String,
                                      access: Access,
                                      mapSettings:MapSettings,
                                      layerControl:LayerControl,
                                      legendControl: LegendControl,
                                      layers:List[Layer],
                                      controls:List[Control]
                                     )

  final case class Access(roles:List[String])

  final case class MapSettings(center:LatLng, zoom:Int, minZoom:Int, maxZoom:Int)
  final case class LatLng(lat:Double, lng:Double, altitude:Option[Double] = None)

  object Layer {
    /**
     * The order here decides the subtype because there is no tag to read. The first decoder whose
     * required fields are all present wins, and extra fields are ignored. An object with id, name,
     * attribution, enabled and urlTemplate becomes a TileLayer even if it also has geoId and
     * style. An object without urlTemplate but with geoId and style fails TileLayer and then
     * matches GeoLayer. Adding a layer type means placing its decoder before any type whose
     * required fields are a subset of its own.
     */
    implicit val decodeA: Decoder[Layer] =
      Decoder[TileLayer].map[Layer](identity)
        .or(Decoder[GeoLayer].map[Layer](identity))
        .or(Decoder[DensityHeatmapLayer].map[Layer](identity))
        .or(Decoder[PinLayer].map[Layer](identity))
        .or(Decoder[ChoroHeatmapLayer].map[Layer](identity))

    /**
     * Only the concrete case class fields are emitted, so a round trip relies on the decoder order
     * above picking the same subtype back. The match covers all five case classes extending the
     * sealed Layer.
     */
    implicit val encodeA: Encoder[Layer] = Encoder.instance[Layer] {
      case a:TileLayer            => a.asJson
      case a:GeoLayer             => a.asJson
      case a:PinLayer             => a.asJson
      case a:ChoroHeatmapLayer    => a.asJson
      case a:DensityHeatmapLayer  => a.asJson
    }
  }

  /**
   * Extending Product with Serializable makes the inferred common type of mixed case class values
   * plain Layer rather than Layer with Product with Serializable.
   */
  sealed trait Layer extends Product with Serializable {
    def id:String
    def name:String
    def attribution:String
    def enabled:Boolean
    def advancedOptions:Option[Json]
  }

  /** Common trait for layers that need data references, i.e. data layers*/
  sealed trait DataProvider extends Layer {
    /**
     * Typed as the general DataSource, so these layers decode their source through
     * DataSource.decodeA.
     */
    def datasource:DataSource
  }
  /**
   * Mixed into PinLayer, ChoroHeatmapLayer and DensityHeatmapLayer, which are also the
   * DataProvider layers.
   */
  sealed trait ControllabelLayer extends Layer{
    def controlledBy:List[String]
  }

  object DataSource {
    /**
     * ChoroHeatmapDataSource must be tried first. GeoDatasetDataSource needs only datasetId,
     * because its other fields are Options, so it would accept every choropleth source and
     * silently drop keyField. For example, {"datasetId":…, "keyField":"code",
     * "valueField":"total"} decodes as ChoroHeatmapDataSource. An object with a datasetId and only
     * valueField fails that decoder for lack of keyField and falls through to
     * GeoDatasetDataSource.
     */
    implicit val decodeA: Decoder[DataSource] =
      Decoder[ChoroHeatmapDataSource].map[DataSource](identity)
        .or(Decoder[GeoDatasetDataSource].map[DataSource](identity))

    /**
     * This writes fields only, with no discriminator, like the Layer encoder. The match covers
     * both case classes that extend DataSource.
     */
    implicit val encodeA: Encoder[DataSource] = Encoder.instance[DataSource]  {
      case a:ChoroHeatmapDataSource => a.asJson
      case a:GeoDatasetDataSource   => a.asJson
    }
  }

  sealed trait DataSource
  sealed trait DatasetDataSource extends DataSource {
    def datasetId: DatasetId
  }
  final case class GeoDatasetDataSource(datasetId: DatasetId,
                                        geoJsonField: Option[String],
                                        groupField: Option[String],
                                        valueField: Option[String],
                                        selectionField: Option[String]
                                       ) extends DatasetDataSource

  final case class ChoroHeatmapDataSource(datasetId: DatasetId,
                                          keyField: String,
                                          valueField: String,
                                          selectionField: Option[String]) extends DatasetDataSource

  final case class TileLayer(id:String,
                             name:String,
                             attribution:String,
                             enabled:Boolean,
                             urlTemplate:String,
                             layerControlAsLayer:Option[Boolean],
                             advancedOptions:Option[Json]
                            ) extends Layer




  final case class PinLayer(id:String,
                            name:String,
                            attribution:String,
                            enabled:Boolean,
                            datasource:DataSource,
                            pinGroups: PinGroups,
                            controlledBy:List[String],
                            advancedOptions:Option[Json]
                           ) extends DataProvider with ControllabelLayer

  /**
   * The empty-object default for style applies only when the class is constructed in Scala without
   * that argument.
   */
  final case class ChoroHeatmapLayer(id:String,
                                     name:String,
                                     attribution:String,
                                     enabled:Boolean,
                                     datasource: DataSource,
                                     geoJsonId:String,
                                     geoJsonKeyField:String,
                                     valueFormat: String,
                                     colorpalette: ColorPalette,
                                     controlledBy:List[String],
                                     style:Json = Json.obj(),
                                     advancedOptions:Option[Json]
                                    ) extends DataProvider with ControllabelLayer

  final case class DensityHeatmapLayer(id:String,
                                       name:String,
                                       attribution:String,
                                       enabled:Boolean,
                                       datasource: DataSource,
                                       settings:Json,
                                       colorpalette: ColorPalette,
                                       controlledBy:List[String],
                                       advancedOptions:Option[Json]
                                      ) extends DataProvider with ControllabelLayer

  /**
   * The backticks are needed because type is a Scala keyword, and the field keeps the name type in
   * JSON.
   */
  final case class ColorPalette(`type`:String, jsonObj:Json)

  final case class GeoLayer(id:String,
                            name:String,
                            attribution:String,
                            enabled:Boolean,
                            geoId:String,
                            style:Json,
                            advancedOptions:Option[Json]
                           ) extends Layer

  /**
   * The tiles and layers entries refer to layers by a String id plus a selected flag. Nothing in
   * this model checks that those ids match the explorer's layers.
   */
  final case class LayerControl(enabled:Boolean,
                                hideSingleBase:Boolean,
                                collapsed:Boolean,
                                tiles:List[LayerControlSettings],
                                layers:List[LayerControlSettings]
                               )

  final case class LegendControl(enabled:Boolean,jsonOptions:Json)

  final case class LayerControlSettings(id:String, selected:Boolean)

  final case class PinGroups(groups: List[PinGroup], field:Option[String],fieldLabel:Option[String])
  final case class PinGroup( enabled:Boolean,
                             group:Option[Json],
                             groupLabel:Option[String]
                           )

  object Tooltip {
    /**
     * This default is disabled and non-permanent, with direction "auto" and empty text.
     */
    val default = Tooltip(enabled = false, permanent = false, "auto", "")
  }
  final case class Tooltip(enabled: Boolean,
                           permanent: Boolean,
                           direction: String,
                           text: String
                          )

  object Popup {
    /**
     * This default is enabled, with a maxWidth of 300, a minWidth of 50, a close button and no
     * maxHeight. Nothing here enforces that minWidth stays below maxWidth.
     */
    val default = Popup(enabled = true, maxWidth = 300, minWidth = 50,closeButton = true, text = "", None)
  }
  final case class Popup( enabled:Boolean,
                          maxWidth:Int,
                          minWidth: Int,
                          closeButton:Boolean,
                          text:String,
                          maxHeight:Option[Int]
                        )

  final case class Info(items:List[InfoItem], columns:Int,title:Option[String])
  final case class InfoItem(field:String,
                            dataType:String,
                            label:Option[String],
                            substitution:Option[String]
                           )

  object Control {
    final case class Id(value:String)   extends AnyVal
    final case class Type(value:String) extends AnyVal
    final case class Name(value:String) extends AnyVal

    /**
     * Each codec is a single object implementing both Encoder and Decoder, so one implicit
     * satisfies both needs. The wrapper is written as a bare string, so Id("zoom") becomes "zoom"
     * rather than the {"value":"zoom"} that generic derivation would produce. Decoding fails on
     * any non-string JSON value. The Type and Name codecs below follow the same pattern.
     */
    implicit val codecId:Encoder[Id] with Decoder[Id]       = new Encoder[Id] with Decoder[Id] {
      override def apply(a: Id): Json = Json.fromString(a.value)

      override def apply(c: HCursor): Decoder.Result[Id] =
        c.as[String].map(Id.apply)
    }
    implicit val codecType:Encoder[Type] with Decoder[Type] = new Encoder[Type] with Decoder[Type] {
      override def apply(a: Type): Json = Json.fromString(a.value)

      override def apply(c: HCursor): Decoder.Result[Type] =
        c.as[String].map(Type.apply)

    }
    implicit val codecName:Encoder[Name] with Decoder[Name] = new Encoder[Name] with Decoder[Name] {
      override def apply(a: Name): Json = Json.fromString(a.value)

      override def apply(c: HCursor): Decoder.Result[Name] =
        c.as[String].map(Name.apply)
    }

    /**
     * These are plain string constants. Control.visibility is an unrestricted String, so other
     * values still decode.
     */
    object Visibility {
      val Always = "always"
      val Used   = "used"
      val Hidden = "hidden"
    }

  }
  /**
   * The codecs for Id, Type and Name are found in the companion object's implicit scope, which
   * lets generic.auto derive this class's codec.
   */
  final case class Control(id:Control.Id,
                           controlType:Control.Type,
                           name:Control.Name,
                           collapsible:Boolean,
                           visibility:String,
                           elxParameterName:Option[String],
                           jsonOptions:Json
                          )

}
