/*
 * Defines the JSON-serialisable configuration of a Leaflet map explorer: a GISLeafletExplorer
 * record ties an owner, role-based access and a dataset to map settings, filter definitions and
 * info-panel layouts. Circe codecs for MapInfo, Info and GISLeafletExplorer are derived explicitly
 * with the default configuration, while the other case classes get codecs from the generic auto
 * import. FilterItem is a sealed trait whose codec picks the subtype's encoder when writing and
 * tries shapes in turn when reading.
 */
package ambience.gis.explorer.provider.leaflet.models

import ambience.gis.Model.{DatasetId, ExplorerId, ExplorerName, ProviderId}
import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.generic.auto.*
import io.circe.syntax.*

//noinspection GrazieInspection
object Model1:

  case class LatLng(lat: Double, lng: Double)

  case class GeoLayerStyle(color: String, weight: Int, fill: Boolean)

  case class GeoLayer(
      id: String,
      enabled: Boolean,
      selectable: Boolean,
      show: Boolean,
      style: GeoLayerStyle
  )

  object MapInfo:
    val DefaultURL      = "http://maps-{s}.onemap.sg/v2/Default/{z}/{x}/{y}.png"
    val GreyURL         = "http://maps-{s}.onemap.sg/v2/Grey/{z}/{x}/{y}.png"
    val OSMURL          = "http://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png"
    val PositronURL     = "http://{s}.basemaps.cartocdn.com/light_all/{z}/{x}/{y}.png"
    val OSMAttribution  = "Map data &copy; <a href=\"http://openstreetmap.org\">OpenStreetMap</a> contributors"

    /**
     * The Positron tiles are centred at 1.35, 103.82, and 12 is both the starting and the minimum
     * zoom, so users can zoom in to 16 but never out past the start. The map has no layers, and
     * auto refresh is off, with 10 minutes preset.
     */
    val default: MapInfo =
      MapInfo(
        geoJsonField = "",
        url = PositronURL,
        center = LatLng(1.35, 103.82),
        zoom = 12,
        minZoom = 12,
        maxZoom = 16,
        attribution = OSMAttribution,
        layers = Nil,
        autoRefresh = AutoRefresh(enabled = false, units = "minutes", interval = 10)
      )

    /**
     * Configuration.default keeps field names unchanged and does not fill in case-class defaults,
     * so JSON missing any MapInfo field fails to decode.
     */
    implicit val encoder: Encoder[MapInfo] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[MapInfo] = ConfiguredDecoder.derived(using Configuration.default)
  end MapInfo

  case class MapInfo(
      geoJsonField: String,
      url: String,
      center: LatLng,
      zoom: Int,
      minZoom: Int,
      maxZoom: Int,
      attribution: String,
      layers: List[GeoLayer],
      autoRefresh: AutoRefresh
  )

  /**
   * The interval is counted in whatever units names, with no check on either value.
   */
  case class AutoRefresh(enabled: Boolean, units: String, interval: Int)

  sealed trait FilterItem:
    def field: String
    def dataType: String
    def filterType: String
    def label: Option[String]

  object FilterItem:

    // Tries the InFilterItem shape first, then falls back to ContainsFilterItem
    implicit val decodeA: Decoder[FilterItem] =
      // Only the integer columns field separates the two shapes, so any object carrying it becomes
      // InFilterItem whatever its filterType. Anything else with field, dataType and filterType
      // becomes ContainsFilterItem.
      Decoder[InFilterItem].map(identity).or(Decoder[ContainsFilterItem].map(identity))

    /**
     * Each subtype is written flat with its own encoder and no type tag, so decoding depends only
     * on which fields are present.
     */
    implicit val encodeA: Encoder[FilterItem] = Encoder.instance[FilterItem](filterItem =>
      filterItem match
        case c: ContainsFilterItem =>
          c.asJson
        case i: InFilterItem => i.asJson
    )

  end FilterItem

  final case class ContainsFilterItem(field: String, dataType: String, filterType: String, label: Option[String]) extends FilterItem
  final case class InFilterItem(field: String, dataType: String, filterType: String, columns: Int, label: Option[String]) extends FilterItem

  object Info:
    implicit val encoder: Encoder[Info] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Info] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Info(items: List[InfoRecordType], field: Option[String], recordTypeLabel: Option[String])

  final case class InfoRecordType(
      enabled: Boolean,
      title: String,
      columns: Int,
      items: List[InfoRecordTypeItem],
      recordType: Option[String],
      icon: Option[String],
      tooltip: Option[Tooltip]
  )

  object Tooltip:
    val default: Tooltip = Tooltip(
      enabled = false,
      permanent = false,
      direction = "auto",
      text = ""
    )
  final case class Tooltip(enabled: Boolean, permanent: Boolean, direction: String, text: String)

  final case class InfoRecordTypeItem(
      field: String,
      dataType: String,
      label: Option[String],
      substitution: Option[String]
  )

  object GISLeafletExplorer:
    implicit val encoder: Encoder[GISLeafletExplorer] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[GISLeafletExplorer] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * The field name _id goes into JSON unchanged, and filters are read and written through
   * FilterItem's codecs.
   */
  final case class GISLeafletExplorer(
      _id: ExplorerId,
      name: ExplorerName,
      provider: ProviderId,
      enabled: Boolean,
      owner: String,
      access: Access,
      datasetId: DatasetId,
      mapInfo: MapInfo,
      filters: List[FilterItem],
      info: Info
  )

  final case class Access(roles: List[String])
