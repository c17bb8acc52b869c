/*
 * Converts a version "1.0" Leaflet GIS Explorer configuration in JSON into the "2.0" layout. `run`
 * checks the version, runs the inherited migration step, decodes that result into the `Model1`
 * explorer, and then builds the `Model2` map settings, layers and controls from it. The controls
 * are built first because the pin layer stores the ids of all of them. Each control is written as
 * a raw JSON object with the same top-level keys and decoded into `Model2.Control`. A control that
 * fails to decode is printed and dropped, so it does not fail the migration.
 */
package ambience.gis.explorer.provider.leaflet

import io.circe.Json
import io.circe.JsonNumber
import io.circe.generic.auto._
import io.circe.syntax._

import ambience.gis.Model._
import ambience.gis.explorer.provider.Migrator
import ambience.gis.explorer.provider.MigrationResult

import com.alvator.arch.LoggingHelper2
import java.util.UUID
import ambience.gis.explorer.provider.leaflet.models.Model2
import ambience.gis.explorer.provider.leaflet.models.Model1

trait MigratorLeaflet2 extends Migrator with LoggingHelper2:
  import ambience.gis.explorer.provider.leaflet.models.Model1._
  import ambience.gis.explorer.provider.leaflet.models.Model2._

  /** The original version of GIS Explorer */
  override val fromVersion = "1.0"
  /** The version of GIS Explorer after the migration */
  override val version = "2.0"

  /**
   * @param version The version number to test against the version this Migorator
   *   supports.
   * @return `true` if this Migrator is able to handle the version, `false` otherwise.
   */
  override def canMigrate(version: String): Boolean = version == fromVersion

  /**
   * Migrates the JSON that describes the configuration of a GIS Explorer, if needed,
   * to the next version of the GIS Explorer JSON.
   *
   * @param json The JSON to check for migration.
   * @return Either an error message when the migration fails, or a MigrationResult
   *   containing the new JSON and information about the migration.
   */
  override def run(json: Json): Either[String, MigrationResult] =
    // Only the exact string "1.0" matches. Any other version, such as "2.0" or "1.0.1", returns
    // the input unchanged with migrated = false rather than an error.
    if !canMigrate(getVersion(json)) then
      Right(MigrationResult(migrated = false, json))
    else
      log.info(s"MigratorLeaflet2 GisExplorer Leaflet Provider version $fromVersion found.")
      log.info(s"Migrating from version $fromVersion to version $version")

      // The inherited step runs before decoding, and its Left is passed through as is. On success,
      // its output JSON (not the input) is what gets decoded as `Model1`.
      super.run(json) match
        case Left(msg) => Left(msg)

        case Right(result) =>
          result.json.as[Model1.GISLeafletExplorer] match
            case Left(msg) =>
              // This logs the JSON as it was before `super.run`, not the JSON that failed to
              // decode.
              log.info(json.spaces2)
              log.error(s"MigratorLeaflet2 Migration failed: $msg")
              Left(msg.getMessage)

            case Right(explorer) =>
              val id = explorer._id
              val name = explorer.name
              val newVersion = version
              val provider = ProviderId("Leaflet")
              val enabled = explorer.enabled
              val owner = explorer.owner
              val access = Model2.Access(explorer.access.roles)
              val ms = mapSettings(explorer)
              val geoLayerInfo = geoLayers(explorer)
              // Flattening the options keeps layer-control entries only for selectable geo layers.
              // For example, three geo layers where the second is not selectable give two entries
              // in `lcs`, while `gls` still holds all three layers.
              val lcs = geoLayerInfo.flatMap(_._1)

              // The layer control gets fixed flags and no tile entries; only the selectable geo
              // layers are listed in it.
              val layerControl = LayerControl(enabled = true, hideSingleBase = true, collapsed = true, tiles = List(), layers = lcs)
              val gls = geoLayerInfo.map(_._2)
              // Control order is the per-item tooltip/icon/info controls, then auto-refresh,
              // proximity and freetext, then the pin-icon filter and the dataset filters.
              val cs = controls(explorer) ++ filterControls(explorer)
              // The pin layer is tied to every control built above, including the filter controls.
              val controlledBy = cs.map(_.id)
              // Layer order is the tile layer first, the pin layer second, then the geo layers in
              // their source order.
              val layers = tileLayer(explorer) ::
                           pinLayer(explorer, controlledBy) ::
                           gls

              val newExplorer = Model2.GISLeafletExplorer(
                id,
                name,
                newVersion,
                provider,
                enabled,
                owner,
                access,
                ms,
                layerControl,
                layers,
                cs
              )
              // The result is the new explorer encoded back to JSON, carrying version "2.0" and
              // provider "Leaflet".
              Right(MigrationResult(migrated = true, newExplorer.asJson))

  /** Maps `MapInfo` from version 1 to `MapSettings` in version 2. */
  def mapSettings(explorer: Model1.GISLeafletExplorer): MapSettings =
    val mi = explorer.mapInfo
    // Only the center and zoom limits move into map settings; the map's url and attribution go to
    // the tile layer instead.
    val latLng = Model2.LatLng(mi.center.lat, mi.center.lng)
    MapSettings(
      center = latLng,
      zoom = mi.zoom,
      minZoom = mi.minZoom,
      maxZoom = mi.maxZoom
    )

  /** Creates the tile layer. */
  def tileLayer(explorer: Model1.GISLeafletExplorer): TileLayer =
    val id = createUniqueId()
    TileLayer(
      id = id,
      name = "Tile Layer",
      attribution = explorer.mapInfo.attribution,
      enabled = true,
      urlTemplate = explorer.mapInfo.url,
      layerControlAsLayer = None,
      advancedOptions = None
    )

  /** Creates the pin layer. */
  def pinLayer(explorer: Model1.GISLeafletExplorer, controlledBy: List[Control.Id]): PinLayer =
    val id = createUniqueId()
    val dsId = explorer.datasetId
    // An empty geo field becomes None; for example "" gives None and "geom" gives Some("geom").
    val geoField = if explorer.mapInfo.geoJsonField.isEmpty then None else Some(explorer.mapInfo.geoJsonField)
    val grpField = explorer.info.field

    val datasource = GeoDatasetDataSource(
      dsId,
      geoField,
      grpField,
      None
    )

    // One enabled pin group is made per info item, in order. The item's record type becomes a JSON
    // string when present and None otherwise.
    val pinGrps = explorer.info.items.map { i =>
      PinGroup(
        true,
        i.recordType.map(Json.fromString),
        None
      )
    }

    val pinGroups = PinGroups(
      pinGrps,
      explorer.info.field,
      explorer.info.recordTypeLabel
    )

    PinLayer(
      id = id,
      name = "Pin Layer",
      attribution = explorer.mapInfo.attribution,
      enabled = true,
      datasource = datasource,
      pinGroups = pinGroups,
      controlledBy = controlledBy.map(_.value),
      advancedOptions = None
    )

  /** Retrieves the list of `GeoLayer` items. */
  def geoLayers(explorer: Model1.GISLeafletExplorer): List[(Option[LayerControlSettings], Model2.GeoLayer)] =
    // The 0-based index only names the layer, so the first layer is "Geo Layer 1". The same new id
    // goes into the layer-control entry and the geo layer, which links the two.
    explorer.mapInfo.layers.zipWithIndex.map { case (l, idx) =>
      val id = createUniqueId()

      // The source layer's `show` flag is passed as the second argument of the layer-control
      // entry; layers that are not selectable get no entry.
      val lcsOpt = if l.selectable then Some(LayerControlSettings(id, l.show)) else None

      lcsOpt -> Model2.GeoLayer(
        id,
        s"Geo Layer ${idx + 1}",
        "",
        l.enabled,
        l.id,
        geoLayerStyle(l.style),
        None
      )
    }

  /** Creates A `GeoLayerStyle` item. */
  def geoLayerStyle(style: Model1.GeoLayerStyle): Model2.GeoLayerStyle =
    Model2.GeoLayerStyle(
      style.color,
      style.weight,
      style.fill
    )

  /** Creates the list of `Control` items, except the filter controls. */
  def controls(explorer: Model1.GISLeafletExplorer): List[Control] =
    val field = explorer.info.field
    val dsId = explorer.datasetId
    // Each info item yields up to three controls, in the order tooltip, icon, info. `idx` is the
    // item's 0-based position; for example, the third item with record type "Bus" gets the info
    // control name "Info (2) Bus".
    val ctls = explorer.info.items.zipWithIndex.flatMap { case (i, idx) =>
      val tt = i.tooltip match
        case Some(tip) => tooltipControl(idx, dsId, field, i.recordType, tip)
        case _ => None

      val icon = i.icon match
        case Some(str) => iconControl(idx, dsId, field, i.recordType, str)
        case _ => None

      // Unlike the tooltip and icon controls, an info control is attempted for every item. It is
      // dropped only if decoding fails.
      val info =  infoControl(idx, dsId, field, i.recordType, i.columns, i.items)

      List(tt, icon, info).flatten
    }

    // Auto-refresh is added only when it is enabled in the map info. Proximity and freetext are
    // attempted on every migration.
    ctls ++
      List(
        autoRefreshControl(explorer),
        proximityControl(),
        freetextControl()
      ).flatten

  /** Creates the list of filter controls. */
  def filterControls(explorer: Model1.GISLeafletExplorer): List[Control] =
    // The pin-icon filter is attempted once, whatever the filters are, and it comes before the
    // dataset filters.
    val pf = pinIconFilterControl(explorer.info).toList
    val dsId = explorer.datasetId
    val ctrls =
      explorer.filters.flatMap {
        case i: ContainsFilterItem => textFilterControl(dsId, i)
        case i: InFilterItem       => checkboxFilterControl(dsId, i)
      }

    pf ++ ctrls

  /** Creates a Tooltip Control. */
  def tooltipControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    tooltip: Model1.Tooltip
  ): Option[Control] =
    // Text that is empty or only whitespace, such as "  ", yields no tooltip control.
    if tooltip.text.trim.isEmpty then None
    else
      // With no record type, the name keeps a trailing space; for example idx 0 gives "Tootip (0)
      // ".
      val name = "Tootip" + s" ($idx) " + fieldValue.getOrElse("")
      // Every control shares this envelope: a random UUID id, a control type, a name, collapsible
      // true, visibility "used" and a null elxParameterName. The settings for each kind of control
      // go under jsonOptions.
      val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "tooltip-control".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("datasetName", datasetId.name.asJson),
            ("subsetName", datasetId.subset.asJson),
            ("field", field.getOrElse("").asJson),
            ("fieldValue", fieldValue.getOrElse("").asJson),
            ("permanent", tooltip.permanent.asJson),
            ("direction", tooltip.direction.asJson),
            ("text", tooltip.text.asJson)
          ))
      )

      // A decoding failure is printed to standard output, not logged, and the control is left out
      // of the result.
      json.as[Model2.Control] match
        case Left(msg) =>
          println(msg)
          None

        case Right(v) => Some(v)

  /** Create a Pin Icon Filter Control. */
  def pinIconFilterControl(info: Model1.Info): Option[Control] =
    // The record-type label names the filter, falling back to "Record Type" when there is none.
    val name = info.recordTypeLabel.getOrElse("Record Type")
    val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "pin-filter".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("initialValues",
              Json.obj(
                ("mode", "all".asJson),
                ("values",  Json.Null)
              )
            )
          )
        )
      )

    json.as[Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** Create `IconControl`. */
  def iconControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    icon: String
  ): Option[Control] =
    val name = "Icon" + s" ($idx) " + fieldValue.getOrElse("")
    val json = Json.obj(
      ("id", getUUID().asJson),
      ("controlType", "pinicon-control".asJson),
      ("name", name.asJson),
      ("collapsible", Json.True),
      ("visibility", "used".asJson),
      ("elxParameterName", Json.Null),
      ("jsonOptions",
        Json.obj(
          ("datasetName", datasetId.name.asJson),
          ("subsetName", datasetId.subset.asJson),
          ("field", field.getOrElse("").asJson),
          ("fieldValue", fieldValue.getOrElse("").asJson),
          ("icons",
            Json.arr(
              Json.obj(
                ("name", "Icon".asJson),
                ("icon", icon.asJson),
                ("selectedIcon", "".asJson),
              )
            )
          )
        )
      )
    )

    json.as[Model2.Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** Creates and Info Control. */
  def infoControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    columns: Int,
    items: List[InfoRecordTypeItem]
  ): Option[Control] =
    // Each info entry becomes a JSON object through `buildItem`. Calling `asJson` on the resulting
    // JSON array below leaves it unchanged.
    val itemsJsonStr = Json.fromValues(items.map(buildItem))
    val name = "Info" + s" ($idx) " + fieldValue.getOrElse("")
    val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "info-filter".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("datasetName", datasetId.name.asJson),
            ("subsetName", datasetId.subset.asJson),
            ("field", field.getOrElse("").asJson),
            ("fieldValue", fieldValue.getOrElse("").asJson),
            ("title", "".asJson),
            ("columns", columns.asJson),
            ("filtersEnabled", Json.True),
            ("items", itemsJsonStr.asJson)
          )
        )
      )

    json.as[Model2.Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /**
   * Part of creating and Info Filter Control.
   * Creates content for the `items` field in the info control's JSON.
   */
  def buildItem(item: InfoRecordTypeItem): Json =
    // A missing label or substitution is written as an empty string, not null.
    Json.obj(
      ("field", item.field.asJson),
      ("label", item.label.getOrElse("").asJson),
      ("substitution", item.substitution.getOrElse("").asJson)
    )

  /** Creates an AutoRefresh Control. */
  def autoRefreshControl(explorer: Model1.GISLeafletExplorer): Option[Control] =
    val ar = explorer.mapInfo.autoRefresh
    // When auto-refresh is disabled, no JSON is built at all; otherwise its units and interval are
    // copied over as they are.
    if ar.enabled then
      val name = "AutoRefresh"

      val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "interval-timer".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("label", "".asJson),
            ("units", ar.units.asJson),
            ("interval", ar.interval.asJson)
          )
        )
      )
      json.as[Model2.Control] match
        case Left(msg) =>
          println(msg)
          None

        case Right(v) => Some(v)
    else None

  /** Creates a Checkbox Filter Control*/
  def checkboxFilterControl(datasetId: DatasetId, filter: InFilterItem): Option[Control] =
    // The filter's label names the control, falling back to the field name; for example an
    // unlabelled filter on "status" is named "status".
    val name = filter.label.getOrElse(filter.field)
    val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "checkbox-filter".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("datasetName", datasetId.name.asJson),
            ("subsetName", datasetId.subset.asJson),
            ("field", filter.field.asJson),
            ("initialValues",
              Json.obj(
                ("mode", "all".asJson),
                ("values",  Json.Null)
              )
            )
          )
        )
      )

    json.as[Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** Creates a Text Filter Control. */
  def textFilterControl(datasetId: DatasetId, filter: ContainsFilterItem): Option[Control] =
    // Like the checkbox filter, the name falls back to the field name. The options carry only the
    // dataset, the subset and the field.
    val name = filter.label.getOrElse(filter.field)
    val json = Json.obj(
        ("id", getUUID().asJson),
        ("controlType", "string-filter".asJson),
        ("name", name.asJson),
        ("collapsible", Json.True),
        ("visibility", "used".asJson),
        ("elxParameterName", Json.Null),
        ("jsonOptions",
          Json.obj(
            ("datasetName", datasetId.name.asJson),
            ("subsetName", datasetId.subset.asJson),
            ("field", filter.field.asJson)
          )
        )
      )

    json.as[Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** Creates a Proximity Control. */
  def proximityControl(): Option[Control] =
    // The radius is parsed from the literal "10" so that it is written as a JSON number. Together
    // with the units below, it sets a fixed radius of 10 Km.
    val radius = JsonNumber.fromString("10").map(Json.fromJsonNumber).getOrElse(throw Exception("Invalid json number."))
    val json = Json.obj(
      ("id", getUUID().asJson),
      ("controlType", "proximity-control".asJson),
      ("name", "Proximity".asJson),
      ("collapsible", Json.True),
      ("visibility", "used".asJson),
      ("elxParameterName", Json.Null),
      ("jsonOptions",
        Json.obj(
          ("units", "Km".asJson),
          ("radius", radius)
        )
      )
    )

    json.as[Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** Creates a Freetext Control. */
  def freetextControl(): Option[Control] =
    val json = Json.obj(
      ("id", getUUID().asJson),
      ("controlType", "freetext-control".asJson),
      ("name", "Freetext".asJson),
      ("collapsible", Json.True),
      ("visibility", "used".asJson),
      ("elxParameterName", Json.Null),
      ("jsonOptions", Json.obj())
    )

    json.as[Control] match
      case Left(msg) =>
        println(msg)
        None

      case Right(v) => Some(v)

  /** @return A random UUID. */
  def getUUID(): String = UUID.randomUUID.toString
