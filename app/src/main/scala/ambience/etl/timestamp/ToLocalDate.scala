/*
 * Reads a BSON date-time field from each record and writes its calendar date as an ISO string into
 * another field, using the configured clock's time zone. The settings panel edits the two field
 * names. They are stored as the step's JSON, which build decodes again to set up the stream
 * mapping.
 */
package ambience.etl.timestamp

import ambience.bson.BsonETL.put
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.mongodb.scala.bson.BsonString

import java.time.{Instant, LocalDateTime}
import java.time.format.DateTimeFormatter

object ToLocalDate extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("timestamp.ToLocalDate")

  case class Info(sourceField: String = "", targetField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json       = step.json
    // Step JSON that cannot be decoded falls back to empty field names, so the panel still
    // renders.
    val info       = json.as[Info].toOption.getOrElse(Info("", ""))
    val fieldName  = PanelItem.text("sourceField", "From Field", info.sourceField)
    val destPrefix = PanelItem.text("targetField", "To Field", info.targetField)
    Task(Panel(List(fieldName, destPrefix)))
  }

  override def savePanel(cxt: PanelBuilder.Context,
                         step: ETLStep,
                         results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure becomes its message string. On success the step's JSON is replaced with
    // the re-encoded Info.
    results.as[Info].leftMap(_.message).map(info => step.copy(json = info.asJson))
  }

  // Records without a date-time in sourceField pass through unchanged.
  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The zone is looked up once per stream, not once per record.
    val zoneId = Elixir.get[Clock].zoneId
    from.map(
      doc =>
        doc.get[BsonDateTime](info.sourceField).map { ts =>
          // Because the instant is converted through the zone, a time late in the UTC day can give
          // the next day's date in an eastern zone.
          val local = LocalDateTime.ofInstant(Instant.ofEpochMilli(ts.getValue), zoneId)
          doc.put(info.targetField, BsonString(local.format(DateTimeFormatter.ISO_LOCAL_DATE)))
        }.getOrElse(doc))
  }

  override def build(cxt: Builder.Context,
                     step: ETLStep): Either[BuildError, BsonFlow] =
    // map(augment) partially applies augment, giving the Observable-to-Observable function.
    step.json.as[Info].leftMap(error(step)).map(augment)
}
