/*
 * Converts a Leaflet explorer document from the Model1 JSON shape into the Model2 shape and stamps
 * it with version "1.0". run first defers to the inherited migrator, decodes that result as a
 * Model1 explorer, then builds map settings, a tile layer, a pin layer, one geo layer per source
 * layer and a list of controls. Each control helper writes a raw JSON envelope with a fresh UUID
 * and fixed defaults, then decodes it into Control; a failed decode gives None, so that control is
 * left out and the migration continues. The pin layer is built after the controls because it
 * records their ids.
 */
package ambience.gis.explorer.provider.leaflet

import ambience.gis.Model.{DatasetId, ProviderId}
import ambience.gis.explorer.provider
import ambience.gis.explorer.provider.leaflet.models.{Model1, Model2}
import ambience.gis.explorer.provider.leaflet.models.Model1.{ContainsFilterItem, GISLeafletExplorer, InFilterItem}
import ambience.gis.explorer.provider.leaflet.models.Model1.{InfoRecordTypeItem, Tooltip}
import ambience.gis.explorer.provider.leaflet.models.Model2.{GeoDatasetDataSource, PinLayer}
import ambience.gis.explorer.provider.leaflet.models.Model2.Control.Id
import ambience.gis.explorer.provider.leaflet.models.Model2._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.{Json, JsonNumber}

import java.util.UUID

/**
 * Every helper takes the decoded Model1 explorer or pieces of it, so run is the only method that
 * reads the incoming Json.
 */
trait MigratorLeaflet1 extends provider.Migrator with LoggingHelper2 {
  override val fromVersion: String = ""
  override val version: String     = "1.0"

  /**
   * This is an exact string match against fromVersion, so a document already stamped with version
   * is not migrated again, because the two literals differ.
   */
  override def canMigrate(version: String): Boolean = version == fromVersion

  /**
   * Gives Left with a message when super.run or the Model1 decode fails. Gives Right with migrated
   * = false and the input untouched when the version does not match.
   */
  override def run(json: Json): Either[String, provider.MigrationResult] =
    if (canMigrate(getVersion(json))) {
      log info s"MigratorLeaflet2 GisExplorer Leaflet Provider version $fromVersion found."
      log info s"Migrating from version $fromVersion to version $version"

      // A Left from super.run is passed straight through. Only its result JSON is decoded, so any
      // change super.run makes is seen by the decode below.
      super.run(json) match {
        case Left(msg) => Left(msg)
        case Right(result) =>
          // On a decode failure the original input, not result.json, is logged in pretty form
          // before the error, and the decoding failure's message becomes the Left.
          result.json.as[GISLeafletExplorer] match {
            case Left(msg) =>
              log info json.spaces2
              log error s"MigratorLeaflet2 Migration failed: $msg"
              Left(msg.getMessage)
            case Right(explorer) =>
              // geo layers are built once so that layer control settings share the layer ids
              val geoLayerInfo = geoLayers(explorer)
              // Control order is the per-item tooltip, icon and info controls, then auto-refresh,
              // proximity and freetext, then the pin-icon filter and the dataset filters. The ids
              // are collected once here, so the pin layer's controlledBy lists every control in
              // this same order.
              val cs           = controls(explorer) ++ filterControls(explorer)
              val controlledBy = cs.map(_.id)

              val newExplorer = Model2.GISLeafletExplorer(
                _id       = explorer._id,
                name      = explorer.name,
                version   = version,
                provider  = ProviderId("Leaflet"),
                enabled   = explorer.enabled,
                owner     = explorer.owner,
                access    = Access(explorer.access.roles),
                mapSettings = mapSettings(explorer),

                layerControl = {
                  // Only selectable geo layers add an entry to the layer control. Non-selectable
                  // ones are still added to layers below. tiles is Nil, so the tile layer gets no
                  // entry.
                  val lcs          = geoLayerInfo.flatMap { case (lcs, _) => lcs }
                  LayerControl(
                    enabled = true,
                    hideSingleBase = true,
                    collapsed = true,
                    tiles = Nil,
                    layers = lcs
                  )
                },

                layers = {
                  val gls = geoLayerInfo.map { case (_, gl) => gl }
                  // Layer order is the tile layer, then the pin layer, then the geo layers in
                  // source order. For example, two source layers give four layers in all.
                  List(tileLayer(explorer), pinLayer(explorer, controlledBy)) ++ gls
                },

                controls = cs
              )

              // migrated = true tells the caller the JSON changed. The payload is the Model2
              // explorer, encoded through circe's generic auto derivation.
              Right(provider.MigrationResult(migrated = true, newExplorer.asJson))
          }
      }
    } else Right(provider.MigrationResult(migrated = false, json))

  /**
   * Copies the center and the zoom bounds field for field. The map's attribution and url go to
   * tileLayer instead.
   */
  def mapSettings(explorer: GISLeafletExplorer): MapSettings = {
    val mi = explorer.mapInfo
    MapSettings(
      center  = LatLng(lat = mi.center.lat, lng = mi.center.lng),
      zoom    = mi.zoom,
      minZoom = mi.minZoom,
      maxZoom = mi.maxZoom
    )
  }

  /**
   * A new id is created on every call, so each call yields a distinct layer.
   */
  def tileLayer(explorer: GISLeafletExplorer): TileLayer =
    TileLayer(
      id                  = createUniqueId(),
      name                = "Tile Layer",
      attribution         = explorer.mapInfo.attribution,
      enabled             = true,
      urlTemplate         = explorer.mapInfo.url,
      layerControlAsLayer = None,
      advancedOptions     = None
    )

  def pinLayer(explorer: GISLeafletExplorer, controlledBy: List[Id]): PinLayer = {
    val id       = createUniqueId()
    val dsId     = explorer.datasetId
    // A blank geoJsonField becomes None, so an empty string is never carried as a field name. For
    // example, "" gives None and "geom" gives Some("geom").
    val geoField = if (explorer.mapInfo.geoJsonField.isEmpty) None else Some(explorer.mapInfo.geoJsonField)
    // The same grouping field goes into both the datasource and the pin groups.
    val grpField = explorer.info.field

    PinLayer(
      id          = id,
      name        = "Pin Layer",
      attribution = explorer.mapInfo.attribution,
      enabled     = true,
      datasource  = GeoDatasetDataSource(dsId, geoField, grpField, None),
      pinGroups   = {
        // Creates one enabled PinGroup per info item, in item order. The item's record type is
        // wrapped as a JSON string, or is None when the item has none.
        val pinGrps = explorer.info.items.map { i => PinGroup(enabled = true, i.recordType.map(Json.fromString), None) }
        PinGroups(pinGrps, explorer.info.field, explorer.info.recordTypeLabel)
      },
      controlledBy= controlledBy.map(_.value),
      advancedOptions = None
    )
  }

  def geoLayers(explorer: GISLeafletExplorer): List[(Option[LayerControlSettings], GeoLayer)] =
    // idx is zero-based, so the first layer is named "Geo Layer 1".
    explorer.mapInfo.layers.zipWithIndex.map { case (l, idx) =>
      val id  = createUniqueId()
      // A layer that is not selectable gets None here. l.show is passed through unchanged.
      val lcsOpt = if (l.selectable) Some(LayerControlSettings(id, l.show)) else None
      // The new id identifies the migrated layer, while geoId keeps the source layer's own id.
      lcsOpt -> GeoLayer(id, s"Geo Layer ${idx + 1}", "", l.enabled, geoId = l.id, geoLayerStyle(l.style), None)
    }

  /**
   * Copies color, weight and fill one to one.
   */
  def geoLayerStyle(style: Model1.GeoLayerStyle) = Model2.GeoLayerStyle(style.color, style.weight, style.fill)

  def controls(explorer: GISLeafletExplorer): List[Control] = {
    val field: Option[String] = explorer.info.field
    val dsId = explorer.datasetId

    val ctls =
      // Each info item yields up to three controls named with its index. The tooltip and icon
      // controls appear only when the item has them. infoControl is tried for every item.
      explorer.info.items.zipWithIndex.flatMap { case (i, idx) =>
        val tt = i.tooltip.flatMap { tip => tooltipControl(idx, dsId, field, i.recordType, tip) }
        val icon = i.icon.flatMap { ic => iconControl(idx, dsId, field, i.recordType, ic) }
        val info = infoControl(idx, dsId, field, i.recordType, i.columns, i.items)

        tt.toList ++ icon.toList ++ info.toList
    }

    // Auto-refresh is added only when it is enabled. Proximity and freetext are attempted on every
    // migration.
    ctls ++ autoRefreshControl(explorer).toList ++ proximityControl().toList ++ freetextControl().toList
  }

  def filterControls(explorer: GISLeafletExplorer): List[Control] = {
    // The pin-icon filter always comes first, followed by one filter per explorer filter in source
    // order.
    val pf  = pinIconFilterControl(explorer.info).toList
    val dsId = explorer.datasetId

    val ctrls: List[Control] =
      explorer.filters.flatMap {
        case f: ContainsFilterItem => textFilterControl(dsId, f)
        case f: InFilterItem       => checkboxFilterControl(dsId, f)
      }

    pf ++ ctrls
  }

  def tooltipControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    tooltip: Tooltip
  ): Option[Control] = {

    // Tooltip text that is empty or only whitespace returns None from the whole method, so no
    // control is built.
    if (tooltip.text.trim.isEmpty) return None

    // For example, idx 2 with no field value gives "Tootip (2) " with a trailing space.
    val name = s"""Tootip ($idx) ${fieldValue.getOrElse("")}"""

    // A missing field or field value is written as "" rather than null.
    val jsonOptions = Json.obj(
      "datasetName"-> datasetId.name.asJson,
      "subsetName" -> datasetId.subset.asJson,
      "field"      -> field.getOrElse("").asJson,
      "fieldValue" -> fieldValue.getOrElse("").asJson,
      "permanent"  -> tooltip.permanent.asJson,
      "direction"  -> tooltip.direction.asJson,
      "text"       -> tooltip.text.asJson,
    )
    // This envelope shape is shared by every control helper. The id is a new random UUID on each
    // call.
    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("tooltip-control"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    // A decode failure is printed to stdout and the control is dropped. The migration still
    // returns Right without it.
    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  def pinIconFilterControl(info: Model1.Info): Option[Control] = {
    // Falls back to "Record Type" when the info has no recordTypeLabel.
    val name = s"${info.recordTypeLabel.getOrElse("Record Type")}"
    // These initial values match the ones checkboxFilterControl writes.
    val initialValues = Json.obj(
      "mode" -> Json.fromString("all"),
      "values" -> Json.Null
    )
    val jsonOptions = Json.obj(
      "initialValues" -> initialValues
    )

    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("pin-filter"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  def iconControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    icon: String): Option[Control] = {

    val name = s"""Icon ($idx) ${fieldValue.getOrElse("")}"""

    // The array always holds a single entry named "Icon" with an empty selectedIcon.
    val icons = Json.arr(
      Json.obj(
        "name"         -> Json.fromString("Icon"),
        "icon"         -> icon.asJson,
        "selectedIcon" -> Json.fromString(""),
      )
    )


    val jsonOptions = Json.obj(
      "datasetName"-> datasetId.name.asJson,
      "subsetName" -> datasetId.subset.asJson,
      "field"      -> field.getOrElse("").asJson,
      "fieldValue" -> fieldValue.getOrElse("").asJson,
      "icons"      -> icons,
    )
    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("pinicon-control"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  def infoControl(
    idx: Int,
    datasetId: DatasetId,
    field: Option[String],
    fieldValue: Option[String],
    columns: Int,
    items: List[InfoRecordTypeItem]
  ): Option[Control] = {

    // Creates one object per InfoRecordTypeItem in order. An empty list gives an empty array, and
    // the control is still built.
    val itemsJsonStr = Json.fromValues(items.map(buildItem))
    val name = s"""Info ($idx) ${fieldValue.getOrElse("")}"""

    val jsonOptions = Json.obj(
      "datasetName"    -> datasetId.name.asJson,
      "subsetName"     -> datasetId.subset.asJson,
      "field"          -> field.getOrElse("").asJson,
      "fieldValue"     -> fieldValue.getOrElse("").asJson,
      "title"          -> Json.fromString(""),
      "columns"        -> columns.asJson,
      "filtersEnabled" -> Json.True,
      "items"          -> itemsJsonStr,
    )
    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("info-filter"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  /**
   * A missing label or substitution becomes "" rather than null, so every item has all three keys.
   */
  def buildItem(item: InfoRecordTypeItem): Json =
    Json.obj(
      "field"        -> item.field.asJson,
      "label"        -> item.label.getOrElse("").asJson,
      "substitution" -> item.substitution.getOrElse("").asJson,
    )

  def autoRefreshControl(explorer: GISLeafletExplorer): Option[Control] = {

    val ar = explorer.mapInfo.autoRefresh
    // A disabled auto-refresh yields None. units and interval are copied as they stand.
    if (ar.enabled) {
      val name = "AutoRefresh"

      val jsonOptions = Json.obj(
        "label" -> Json.fromString(""),
        "units" -> ar.units.asJson,
        "interval" -> ar.interval.asJson,
      )
      val json = Json.obj(
        "id" -> getUUID().asJson,
        "controlType" -> Json.fromString("interval-timer"),
        "name" -> name.asJson,
        "collapsible" -> Json.True,
        "visibility" -> Json.fromString("used"),
        "elxParameterName" -> Json.Null,
        "jsonOptions" -> jsonOptions
      )

      json.as[Control] match {
        case Left(msg) => println(msg); None
        case Right(v)  => Some(v)
      }
    } else None
  }

  def checkboxFilterControl(datasetId: DatasetId, filter: InFilterItem): Option[Control] = {
    // The name falls back to the field name. For example, label None with field "status" gives
    // "status".
    val name = s"${filter.label.getOrElse(filter.field)}"

    val initialValues = Json.obj(
      "mode" -> Json.fromString("all"),
      "values" -> Json.Null
    )

    val jsonOptions = Json.obj(
      "datasetName" -> datasetId.name.asJson,
      "subsetName"  -> datasetId.subset.asJson,
      "field"       -> filter.field.asJson,
      "initialValues" -> initialValues
    )

    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("checkbox-filter"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  /**
   * Unlike the checkbox filter, this control carries only the dataset and field, with no initial
   * values.
   */
  def textFilterControl(datasetId: DatasetId, filter: ContainsFilterItem): Option[Control] = {
    val name = s"${filter.label.getOrElse(filter.field)}"

    val jsonOptions = Json.obj(
      "datasetName" -> datasetId.name.asJson,
      "subsetName"  -> datasetId.subset.asJson,
      "field"       -> filter.field.asJson,
    )

    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("string-filter"),
      "name" -> name.asJson,
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  def proximityControl(): Option[Control] = {
    val jsonOptions = Json.obj(
      "units"  -> Json.fromString("Km"),
      "radius" -> JsonNumber.fromString("10").map(Json.fromJsonNumber).getOrElse(throw new Exception("Invalid json number.")),
    )

    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("proximity-control"),
      "name" -> Json.fromString("Proximity"),
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  def freetextControl(): Option[Control] = {
    // The freetext control carries an empty options object.
    val jsonOptions = Json.obj()

    val json = Json.obj(
      "id" -> getUUID().asJson,
      "controlType" -> Json.fromString("freetext-control"),
      "name" -> Json.fromString("Freetext"),
      "collapsible" -> Json.True,
      "visibility" -> Json.fromString("used"),
      "elxParameterName" -> Json.Null,
      "jsonOptions" -> jsonOptions
    )

    json.as[Control] match {
      case Left(msg) => println(msg); None
      case Right(v)  => Some(v)
    }
  }

  /**
   * Returns a random UUID string used for control ids. Layer ids come from createUniqueId instead.
   */
  def getUUID(): String = UUID.randomUUID.toString
}
