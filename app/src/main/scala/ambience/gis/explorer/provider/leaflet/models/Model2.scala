/*
 * Describes a Leaflet map explorer configuration as immutable case classes that are read from and
 * written to JSON with circe. Most types get codecs derived by generic auto from their field
 * names. The sealed Layer and DataSource hierarchies have hand-written codecs: encoding picks the
 * case class by its runtime type, and decoding tries the case classes in a fixed order. The string
 * wrappers in Control are encoded as bare JSON strings. Tooltip and Popup offer ready-made default
 * values.
 */
package ambience.gis.explorer.provider.leaflet.models

import ambience.gis.Model.{DatasetId, ExplorerId, ExplorerName, ProviderId}
import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.generic.auto.*
import io.circe.syntax.given

object Model2:

  /**
   * The root configuration object; derived codecs use field names verbatim, so the JSON key is
   * literally "_id".
   */
  final case class GISLeafletExplorer(
      _id: ExplorerId,
      name: ExplorerName,
      version: String,
      provider: ProviderId,
      enabled: Boolean,
      owner: String,
      access: Access,
      mapSettings: MapSettings,
      layerControl: LayerControl,
      layers: List[Layer],
      controls: List[Control],
  )

  final case class Access(roles: List[String])

  final case class MapSettings(
      center: LatLng,
      zoom: Int,
      minZoom: Int,
      maxZoom: Int,
  )

  final case class LatLng(lat: Double, lng: Double)

  object Layer:
    // Tries each concrete layer decoder in turn
    implicit val decodeA: Decoder[Layer] =
      // The encoder writes no type tag, so only the shape of the JSON picks the subtype, and the
      // first decoder that succeeds wins. For example, an object with "density" but no
      // "urlTemplate" or "geoId" fails TileLayer and GeoLayer, then decodes as
      // DensityHeatmapLayer. If every decoder fails, the error from the last attempt, PinLayer, is
      // returned.
      Decoder[TileLayer]
        .map(identity[Layer])
        .or(Decoder[GeoLayer].map(identity[Layer]))
        .or(Decoder[DensityHeatmapLayer].map(identity[Layer]))
        .or(Decoder[PinLayer].map(identity[Layer]))

    /**
     * Each case encodes with its own derived encoder, producing a plain object without a
     * discriminator. A new Layer case class must be added here and to the decoder chain above.
     */
    implicit val encodeA: Encoder[Layer] = Encoder.instance {
      case l: TileLayer           => l.asJson
      case l: GeoLayer            => l.asJson
      case l: DensityHeatmapLayer => l.asJson
      case l: PinLayer            => l.asJson
    }

  /**
   * Extending Product with Serializable keeps inferred types such as List(tile, geo) as
   * List[Layer] instead of a compound type.
   */
  sealed trait Layer extends Product with Serializable:
    def id: String
    def name: String
    def attribution: String
    def enabled: Boolean
    def advancedOptions: Option[Json]

  /**
   * PinLayer mixes in this trait together with ControllabelLayer.
   */
  sealed trait DataProvider extends Layer:
    def datasource: DataSource

  sealed trait ControllabelLayer extends Layer:
    def controlledBy: List[String]

  object DataSource:
    implicit val decodeA: Decoder[DataSource] =
      // GeoDatasetDataSource is the only case, so any DataSource JSON must match its shape.
      Decoder[GeoDatasetDataSource].map(identity)

    implicit val encodeA: Encoder[DataSource] = Encoder.instance {
      case s: GeoDatasetDataSource => s.asJson
    }

  sealed trait DataSource

  sealed trait DatasetDataSource extends DataSource:
    def datasetId: DatasetId

  final case class GeoDatasetDataSource(
      datasetId: DatasetId,
      geoJsonField: Option[String],
      groupField: Option[String],
      selectionField: Option[String],
  ) extends DatasetDataSource

  final case class TileLayer(
      id: String,
      name: String,
      attribution: String,
      enabled: Boolean,
      urlTemplate: String,
      layerControlAsLayer: Option[Boolean],
      advancedOptions: Option[Json],
  )                 extends Layer

  final case class PinLayer(
      id: String,
      name: String,
      attribution: String,
      enabled: Boolean,
      datasource: DataSource,
      pinGroups: PinGroups,
      controlledBy: List[String],
      advancedOptions: Option[Json],
  )                 extends DataProvider,
        ControllabelLayer

  final case class DensityHeatmapLayer(
      id: String,
      name: String,
      attribution: String,
      enabled: Boolean,
      density: DensitySettings,
      advancedOptions: Option[Json],
  )                 extends Layer

  final case class DensitySettings(
      minOpacity: Double,
      maxZoom: Int,
      max: Double,
  )

  final case class GeoLayer(
      id: String,
      name: String,
      attribution: String,
      enabled: Boolean,
      geoId: String,
      style: GeoLayerStyle,
      advancedOptions: Option[Json],
  )                 extends Layer

  final case class GeoLayerStyle(
      color: String,
      weight: Int,
      fill: Boolean,
  )

  final case class LayerControl(
      enabled: Boolean,
      hideSingleBase: Boolean,
      collapsed: Boolean,
      tiles: List[LayerControlSettings],
      layers: List[LayerControlSettings],
  )

  final case class LayerControlSettings(
      id: String,
      selected: Boolean,
  )

  final case class PinGroups(
      groups: List[PinGroup],
      field: Option[String],
      fieldLabel: Option[String],
  )

  final case class PinGroup(
      enabled: Boolean,
      group: Option[Json],
      groupLabel: Option[String],
  )

  object Tooltip:
    /**
     * A hidden, non-permanent tooltip with empty text and the "auto" direction.
     */
    val default: Tooltip =
      Tooltip(
        enabled = false,
        permanent = false,
        direction = "auto",
        text = "",
      )

  final case class Tooltip(
      enabled: Boolean,
      permanent: Boolean,
      direction: String,
      text: String,
  )

  object Popup:
    /**
     * An enabled popup with a close button, widths bounded between 50 and 300, and no height limit
     * (maxHeight None).
     */
    val default: Popup =
      Popup(
        enabled = true,
        maxWidth = 300,
        minWidth = 50,
        closeButton = true,
        text = "",
        maxHeight = None,
      )

  final case class Popup(
      enabled: Boolean,
      maxWidth: Int,
      minWidth: Int,
      closeButton: Boolean,
      text: String,
      maxHeight: Option[Int],
  )

  final case class Info(
      items: List[InfoItem],
      columns: Int,
      title: Option[String],
  )

  final case class InfoItem(
      field: String,
      dataType: String,
      label: Option[String],
      substitution: Option[String],
  )

  object Control:
    /**
     * These value classes keep the three string fields of Control from being mixed up at compile
     * time.
     */
    final case class Id(value: String)   extends AnyVal
    final case class Type(value: String) extends AnyVal
    final case class Name(value: String) extends AnyVal

    /**
     * One object serves as both encoder and decoder, so Id("zoom") is written and read as "zoom"
     * rather than {"value":"zoom"}. Decoding fails if the JSON value is not a string.
     */
    implicit val codecId: Encoder[Id] & Decoder[Id] = new Encoder[Id] with Decoder[Id]:
      def apply(n: Id): Json                      = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[Id] = c.as[String].map(Id(_))

    implicit val codecType: Encoder[Type] & Decoder[Type] = new Encoder[Type] with Decoder[Type]:
      def apply(n: Type): Json                      = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[Type] = c.as[String].map(Type(_))

    implicit val codecName: Encoder[Name] & Decoder[Name] = new Encoder[Name] with Decoder[Name]:
      def apply(n: Name): Json                      = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[Name] = c.as[String].map(Name(_))

    /**
     * String constants for Control.visibility; because that field is a plain String, decoding
     * accepts other values too.
     */
    object Visibility:
      val Always = "always"
      val Used   = "used"
      val Hidden = "hidden"

  /**
   * Uses the codecs defined in the companion for id, controlType and name. jsonOptions stays raw
   * Json, so its contents are not checked when decoding.
   */
  final case class Control(
      id: Control.Id,
      controlType: Control.Type,
      name: Control.Name,
      collapsible: Boolean,
      visibility: String,
      elxParameterName: Option[String],
      jsonOptions: Json,
  )
