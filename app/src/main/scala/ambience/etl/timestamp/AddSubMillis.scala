/*
 * Defines an ETL step that moves a BSON datetime field forward or back by a fixed offset made of
 * hours, minutes, seconds and milliseconds. The step's settings are kept in its JSON as an Info.
 * buildPanel decodes them to fill an edit form, savePanel decodes the submitted form back into the
 * step, and build decodes them again to turn records through augment.
 */
package ambience.etl.timestamp

import ambience.bson.BsonETL
import ambience.panel.Panel.SelectChoice
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import cats.implicits._
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import _root_.monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDateTime

object AddSubMillis extends PanelBuilder {
  override val stepType: ETLStepType = ETLStepType("timestamp.AddSubMillis")

    val MillisPerSecond: Long = 1000
    val MillisPerMinute: Long = 60 * MillisPerSecond
    val MillisPerHour: Long   = 60 * MillisPerMinute

    val ops = Array("Add", "Subtract")
  val selectChoices: List[SelectChoice] = ops.toList.map(k => SelectChoice(k, Json.fromString(k)))

    // The defaults match an empty form: a zero offset, the first op "Add", and an empty destField,
    // which means the result is written back to the source field.
    case class Info(sourceField: String = "", op: String = ops(0),
                                    hours: Int = 0, mins: Int = 0, secs: Int = 0, millis: Int = 0,
                                    destField: String = "")

    override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
        // If the settings are missing or can't be decoded, the form falls back to defaults rather
        // than failing.
        val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName   = PanelItem.text("sourceField", "From Field", info.sourceField)
        val operation   = PanelItem.select("op", "Operation", Json.fromString(info.op), selectChoices)
    val hours       = PanelItem.integer("hours", "Hours", info.hours)
    val mins        = PanelItem.integer("mins", "Minutes", info.mins)
    val secs        = PanelItem.integer("secs", "Seconds", info.secs)
    val millis      = PanelItem.integer("millis", "Milliseconds", info.millis)
    val destination = PanelItem.text("destField", "To Field", info.destField)
    Task {
      ambience.panel.Panel(List(fieldName,
            operation,
            hours, mins, secs, millis,
            destination))
    }
    }

    override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
        results.as[Info]
            .bimap(_.message, info => step.copy(json = info.asJson))
    }

    def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
        // Any op other than the two choices gives a multiplier of zero, so the offset is zero and
        // matching records are rewritten with their value unchanged.
        val multiplier = info.op match {
            case "Add" => 1
            case "Subtract" => -1
            case _ => 0
        }
        // Each Int field is widened by its Long constant before summing. For example, Subtract
        // with 1 hour and 30 minutes gives -(3600000 + 1800000) = -5400000.
        val millis: Long = multiplier * (info.hours * MillisPerHour
            + info.mins * MillisPerMinute
            + info.secs * MillisPerSecond
            + info.millis)
        val destField = if (info.destField.isEmpty) info.sourceField else info.destField
        // Records for which the lookup of sourceField returns nothing pass through untouched.
        from.map { doc =>
            doc.get[BsonDateTime](info.sourceField)
                .map(ts => BsonETL.put(doc, destField, BsonDateTime(ts.getValue + millis)))
                .getOrElse(doc)
        }
    }

    override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
        step.json.as[Info]
            .bimap(error(step), info => augment(info))
}
