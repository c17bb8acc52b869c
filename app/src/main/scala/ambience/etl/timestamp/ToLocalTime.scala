/*
 * Copies a date-time field of each ETL record into another field as local time-of-day text. The
 * two panel methods turn the step's stored JSON into two text inputs and back, and build decodes
 * the same JSON into the function applied to the record stream by augment.
 */
package ambience
package etl
package timestamp

import ambience.bson._
import serverui._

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
import java.time.format.DateTimeFormatter.ISO_LOCAL_TIME
import java.time.{Instant, LocalDateTime}

object ToLocalTime extends PanelBuilder {
  val stepType = ETLStepType("timestamp.ToLocalTime")

  case class Info(sourceField: String = "",
                  targetField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    // Missing or undecodable JSON falls back to empty field names, so the panel still opens.
    val info       = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName  = PanelItem.text("sourceField", "From Field", info.sourceField)
    val destPrefix = PanelItem.text("targetField", "To Field", info.targetField)
    Task(Panel(List(fieldName, destPrefix)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task {
      for(info <- results.as[Info].leftMap(_.message))
        yield step.copy(json = info.asJson)
    }

  def augment(info: Info)(from: Observable[ETLRecord]) = {
    // The zone is looked up once per augment call, not once per record.
    val zoneId = Elixir.get[Clock].zoneId

    from.map{doc =>
      // Records where this get yields nothing pass through unchanged.
      doc.get[BsonDateTime](info.sourceField).map{ts ⇒
        // ISO_LOCAL_TIME can add fractional seconds, e.g. 09:05:03.120, which take(8) trims to
        // 09:05:03.
        val local    = LocalDateTime.ofInstant(Instant.ofEpochMilli(ts.getValue), zoneId)
        // keep only HH:mm:ss
        val timepart = local.format(ISO_LOCAL_TIME).take(8)
        BsonETL.put(doc, info.targetField, BsonString(timepart))
      }.getOrElse(doc)
    }
  }

  override def build(cxt: Builder.Context, step: ETLStep) =
    // A decode failure is turned into an error through error(step, _), so no augment function is
    // built.
    for(info <- step.json.as[Info].leftMap(error(step, _)))
      yield (augment(info) _)
}
