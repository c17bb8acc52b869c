/*
 * Moves a record's latitude and longitude fields into one GeoJSON Point field, with the field
 * names set per step. build decodes the step's JSON into Info and uses run as the flow. buildPanel
 * shows the three names as text inputs, and savePanel writes edited values back into the step's
 * JSON.
 */
package ambience.etl.gis

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelItem.text
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BuildError, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.generic.auto._
import io.circe.syntax._

/**
 * GeoJSON is a list of longitude and latitude in an array. This builds one from an existing document.
 */
object GeoJsonPoint extends PanelBuilder {
  /**
   * Holds the field names to read and write; buildPanel uses these defaults when the step's JSON
   * can't be decoded.
   */
  final case class Info(
    lat:         String = "Latitude",
    lng:         String = "Longitude",
    coordinates: String = "Coordinates")

  val stepType: ETLStepType = ETLStepType("gis.GeoJsonPoint")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .bimap(
        err  => error(step, err),
        info => run(info)
      )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption.getOrElse(Info())
    val latName = text("lat", "Latitude", info.lat)
    val lngName = text("lng", "Longitude", info.lng)
    val geoJsonName = text("coordinates", "Coordinates", info.coordinates)
    Task(Panel(
      List(latName, lngName, geoJsonName)
    ))
  }

  /**
   * If decoding fails, the circe message comes back as Left and the step is not copied.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    )

  /**
   * Only when both fields read as BsonDouble are they removed and replaced by the point; otherwise
   * the record passes through unchanged.
   */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      val opt =
        for {
          latValue <- doc.get[BsonDouble](info.lat).map(_.getValue)
          lngValue <- doc.get[BsonDouble](info.lng).map(_.getValue)
        } yield {
          // For example, Latitude 51.5 and Longitude -0.12 become Coordinates: {type: "Point",
          // coordinates: [-0.12, 51.5]}.
          buildGeoJson(doc - info.lat - info.lng, latValue, lngValue, info.coordinates)
        }

      opt.getOrElse(doc)
    }
  }

  def buildGeoJson(doc: Document, lat: Double, lng: Double, geojson: String): Document = {
    val bd = new BsonDocument()
    // GeoJSON puts longitude first, the reverse of the argument order.
    val newDoc = bd.append("type", BsonString("Point"))
      .append("coordinates", BsonArray(BsonDouble(lng), BsonDouble(lat)))

    doc.updated(geojson, newDoc)
  }

}
