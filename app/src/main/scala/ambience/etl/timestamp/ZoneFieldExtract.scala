/*
 * Adds zone-aware fields to ETL records: each record's date-time field and zone-name field are
 * passed to ExtractLogic, and the new fields take names built from a destination prefix. Settings
 * live in the step's JSON as Info. They are edited through a three-text-field panel, saved back as
 * JSON, and decoded again in build to make the flow.
 */
package ambience.etl.timestamp

import java.time.ZoneId

import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDateTime, BsonString}

import scala.jdk.CollectionConverters._
import scala.util.Try

object ZoneFieldExtract extends PanelBuilder {

  /**
   * These defaults fill the panel when the step JSON does not decode.
   */
  case class Info(sourceField: String = "", destPrefix: String = "", zoneField: String = "ZoneId")

  val stepType: ETLStepType = ETLStepType("timestamp.ZoneFieldExtract")

  val zoneChoices: List[SelectChoice] =
    ZoneId.getAvailableZoneIds.asScala.toList.sorted.map(name => SelectChoice(name, Json.fromString(name)))

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info       = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName  = PanelItem.text("sourceField", "From Field", info.sourceField)
    val zoneField  = PanelItem.text("zoneField", "Zone Field", info.zoneField)
    val destPrefix = PanelItem.text("destPrefix", "To Field Prefix", info.destPrefix)
    Task(Panel(fieldName :: zoneField :: destPrefix :: Nil))
  }

  override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes its message on the Left; success stores the re-encoded Info as the
    // step JSON.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Records lacking a timestamp, a zone name or a valid zone pass through unchanged
  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import ExtractLogic._
    // Keys are derived once per flow, not per record.
    val keys = ExtractLogic.keys(info.destPrefix)
    from.map { doc =>
      val optDoc = for {
        ts         <- doc.get[BsonDateTime](info.sourceField)
        zoneIdName <- doc.get[BsonString](info.zoneField).map(_.getValue)
        // ZoneId.of throws on unknown names such as "Mars/Base"; Try yields None, so that record
        // passes through.
        zoneId     <- Try(ZoneId.of(zoneIdName)).toOption
      } yield apply(doc, keys, ts, zoneId)
      optDoc.getOrElse(doc)
    }
  }

  override def build(cxt: Builder.Context,
                     step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode failures go through error(step); otherwise augment with the decoded Info becomes the
    // flow.
    step.json.as[Info].bimap(error(step), augment)

}
