/*
 * Adds latitude and longitude to each document in an ETL stream by converting its SVY21 northing
 * and easting fields. The step JSON decodes to Info, which names the four fields. build,
 * buildPanel and savePanel all use Info: the panel shows the names as text items, and saving
 * writes the edited names back into the step JSON. run passes the stream through untouched unless
 * all four names are set.
 */
package ambience.etl.geo

import ambience.etl.geo.GeoCategory.SVY21
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import org.bson.BsonNumber
import org.mongodb.scala.bson.BsonDouble

object Svy21ToLatLong extends PanelBuilder with LoggingHelper2 {

  final case class Info(
      northing: String = "",
      easting: String = "",
      latitude: String = "",
      longitude: String = ""
  ) {
    /**
     * An empty name means the step is not configured, so run forwards every document as it is.
     */
    def isValid: Boolean = northing.nonEmpty && easting.nonEmpty && latitude.nonEmpty && longitude.nonEmpty
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise the decoded Info is bound into run.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to blank fields, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val northingField  = PanelItem.text("northing", "Northing Field", info.northing)
    val eastingField   = PanelItem.text("easting", "Easting Field", info.easting)
    val latitudeField  = PanelItem.text("latitude", "Latitude Field", info.latitude)
    val longitudeField = PanelItem.text("longitude", "Longitude Field", info.longitude)

    Task(Panel(northingField :: eastingField :: latitudeField :: longitudeField :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  val stepType = ETLStepType("geo.Svy21ToLatLong")

  def run(cxt: Builder.Context)(info: Info): BsonFlow = from =>
    if (info.isValid) from.map { doc =>
      val optNE = for {
        // A missing northing or easting gives None, and the document is kept as is.
        northing <- doc.get[BsonNumber](info.northing).map(_.doubleValue)
        easting  <- doc.get[BsonNumber](info.easting).map(_.doubleValue)
      } yield SVY21(northing, easting)

      // documents lacking either coordinate pass through unchanged
      optNE.map(SVY21Converter.convert).map { latLong =>
        doc.updated(
          info.latitude  -> BsonDouble(latLong.latitude),
          info.longitude -> BsonDouble(latLong.longitude)
        )
      }.getOrElse(doc)
    }
    else from

}
