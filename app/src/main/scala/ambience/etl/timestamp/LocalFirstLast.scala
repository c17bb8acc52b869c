/*
 * Rewrites a date field to the start or end of its calendar month or year in the local time zone,
 * and provides the settings panel for the step. buildPanel turns the step's JSON into Info to show
 * a choice of operation and two field names. savePanel decodes the submitted JSON back into Info
 * and stores it on the step. build decodes the same Info and returns run, which changes each
 * record as it streams past.
 */
package ambience
package etl
package timestamp

import java.time.{Instant, ZonedDateTime}

import cats.syntax.all._
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson.BsonDateTime
import com.alvator.arch.Clock
import com.alvator.arch.Elixir.{get => elvis}

import ambience.etl.serverui._, PanelBuilder.Context
import ambience.bson.BsonETL._
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice

object LocalFirstLast extends PanelBuilder {
  val stepType = ETLStepType("timestamp.LocalFirstLast")

  /**
   * These defaults fill the panel when the step JSON cannot be decoded.
   */
  case class Info(
    sourceField: String = "",
    op         : String = "First Day of Year",
    destField  : String = "")

  val functions = List(
    "First Day of Month",
    "First Day of Year",
    "Last Day of Month",
    "Last Day of Year"
  )

  val functionChoices : List[SelectChoice] =
    // Each choice's value is its label, so the saved op matches run's cases exactly.
    functions.map(k => SelectChoice(k, Json.fromString(k)))

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption.getOrElse(Info())

    val ops = PanelItem.select(
      "op",
      "Get:",
      Json.fromString(info.op),
      functionChoices)

    val fieldName = PanelItem.text("sourceField", "From Field", info.sourceField)
    val destination = PanelItem.text("destField", "Save To Field", info.destField)
    Task(Panel(List(ops, fieldName, destination)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json) : Task[Either[String, ETLStep]] = Task {
    // A decode failure returns its message as Left and leaves the step unchanged.
    results.as[Info].leftMap(_.message)
      .map(info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep) = {
    val json = step.json
    json.as[Info].leftMap(error(step, _)).map(run)
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The zone is read once per run, so every record uses the same zone.
    val zoneId = elvis[Clock].zoneId
    // An empty destination writes the result back into the source field
    val destField = if (info.destField.isEmpty) info.sourceField else info.destField
    from.map{ doc =>
      // Records without a date in the source field are passed on unchanged.
      doc.get[BsonDateTime](info.sourceField).map(_.getValue())
        .map{ srcMs =>
          val zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(srcMs), zoneId)
          val year = zonedDateTime.getYear()
          val month = zonedDateTime.getMonthValue()

          val op = info.op
          // Any other op string throws a MatchError.
          op match {
            case "First Day of Month" =>
              val ts = ZonedDateTime.of(year, month, 1,0,0,0,0, zoneId)
              doc.put(destField, BsonDateTime(Instant.from(ts).toEpochMilli()))
            case "Last Day of Month" =>
              // For a February date this is 1 March midnight minus one microsecond, stored as
              // 23:59:59.999 on February's last day.
              val ts = ZonedDateTime.of(year, month, 1,0,0,0,0, zoneId).plusMonths(1).minusNanos(1000)
              doc.put(destField, BsonDateTime(Instant.from(ts).toEpochMilli()))
            case "First Day of Year" =>
              val ts = ZonedDateTime.of(year, 1, 1,0,0,0,0, zoneId)
              doc.put(destField, BsonDateTime(Instant.from(ts).toEpochMilli()))
            case "Last Day of Year" =>
              // Starting from the next 1 January avoids working out the length of December.
              val ts = ZonedDateTime.of(year+1, 1, 1,0,0,0,0, zoneId).minusNanos(1000)
              doc.put(destField, BsonDateTime(Instant.from(ts).toEpochMilli()))
          }
        }.getOrElse(doc)
    }
  }
}
