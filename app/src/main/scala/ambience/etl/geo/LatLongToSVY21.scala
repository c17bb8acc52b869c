/*
 * Converts latitude and longitude fields in each BSON document to SVY21 northing and easting
 * fields. The step's JSON decodes into Info, which names the four fields. build turns Info into a
 * flow through run, while buildPanel and savePanel carry the same Info to and from a panel of four
 * text fields.
 */
package ambience.etl.geo

import monix.eval.Task
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._
import cats.implicits._
import io.circe.syntax._
import io.circe.generic.auto._
import com.alvator.arch.LoggingHelper2
import io.circe.Json

//==============================================================================

object LatLongToSvy21 extends PanelBuilder with LoggingHelper2 {

  //============================================================================

  val stepType : ETLStepType = ETLStepType("geo.LatLongToSvy21")

  //============================================================================

  def build(cxt : Context, step : ETLStep) : Either[BuildError, BsonFlow] =
    // A decode failure goes to error(step); a decoded Info becomes the flow through run.
    step.json.as[Info].bimap(error(step), run(cxt))

  //============================================================================

  def buildPanel(cxt : PanelBuilder.Context, step : ETLStep) : Task[Panel] = {
    // Absent or undecodable config falls back to Info(), so the panel opens with empty fields
    // instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val latitudeField = PanelItem.text("latitude", "Latitude Field", info.latitude)
    val longitudeField = PanelItem.text("longitude", "Longitude Field", info.longitude)
    val northingField = PanelItem.text("northing", "Northing Field", info.northing)
    val eastingField = PanelItem.text("easting", "Easting Field", info.easting)

    Task(Panel(List(latitudeField, longitudeField, northingField, eastingField)))
  }

  //============================================================================

  def savePanel(cxt : PanelBuilder.Context, step : ETLStep, results : Json) : Task[Either[String, ETLStep]] =
    Task {
      // On failure only the decoder's message is kept; on success the step's json is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }

  //============================================================================

  def run(cxt : Context)(info : Info) : BsonFlow = {
    def updateDoc(doc : Document) : Document = {
      val optNE =
        for {
          // Both fields must hold BSON numbers; a missing or non-numeric value leaves optNE empty
          // and the document untouched.
          lat <- doc.get[BsonNumber](info.latitude).map(_.doubleValue)
          lng <- doc.get[BsonNumber](info.longitude).map(_.doubleValue)
        } yield GeoCategory.LatLong(lat, lng)

      optNE.map(SVY21Converter.convert).map { svy =>
        // Existing northing or easting fields are overwritten with doubles.
        doc.updated(
          info.northing -> BsonDouble(svy.northing),
          info.easting  -> BsonDouble(svy.easting)
        )
      }.getOrElse(doc)
    }

    // An incomplete config passes the flow through unchanged instead of failing the build.
    from => if (info.isValid) from.map(updateDoc) else from
  }

  //============================================================================

  final case class Info (
    northing : String  = "",
    easting  : String  = "",
    latitude : String  = "",
    longitude : String = "") {
    /**
     * True only when all four field names are non-empty.
     */
    def isValid : Boolean = {
      !northing.isEmpty  && !easting.isEmpty &&
      !latitude.isEmpty  && !longitude.isEmpty
    }
  }
}

//==============================================================================
//==============================================================================
