/*
 * Configures and runs an ETL step that shifts a date held as a string field by a years, months and
 * days period, added or subtracted. The step's JSON is decoded into Info everywhere: buildPanel
 * turns it into form items, savePanel writes the form results back as the step's json, and build
 * turns it into a record flow. For each record, run parses, shifts and reformats the field through
 * DateUtil.
 */
package ambience.etl.dateops

import java.time.Period

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object AddSubtract extends PanelBuilder {
  val stepType = ETLStepType("date.Add-Subtract")

  case class Info(
    sourceField: String = "",
    op: String = "Add",
    year: Int = 0,
    month: Int = 0,
    day: Int = 0,
    destField: String = ""
  )

  val ops = Array("Add", "Subtract")

  /**
   * Each choice's label and JSON value are the same op string, so the saved op matches what
   * getAdjustment compares against.
   */
  val selectChoices = ops.toList.map(k => Panel.SelectChoice(k, Json.fromString(k)))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to all defaults, so the panel still renders with empty
    // fields and Add.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName   = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val operation   = PanelItem.select("op", "Operation", Json.fromString(info.op), selectChoices)
    val year        = PanelItem.integer("year", "Years", info.year)
    val month       = PanelItem.integer("month", "Months", info.month)
    val day         = PanelItem.integer("day", "Days", info.day)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(fieldName, operation, year, month, day, destination)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure returns its message as Left and leaves the step as it was.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // On success the flow is run partially applied to the decoded Info.
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(info)
      )

  // The shifted date goes to destField, or back into sourceField when no destination is given.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val column     = info.sourceField.trim
    val dest       = info.destField.trim
    val adjustment = getAdjustment(info)

    from
      .map { record =>
        val source = record.get[BsonString](column).map(_.getValue)
        val result = source
          .flatMap(DateUtil.maybeParse)
          .map(_.plus(adjustment))
          .map(DateUtil.df.format)

        result match {
          case Some(value) if (dest.nonEmpty) => BsonETL.put(record, dest, BsonString(value))
          case Some(value)                    => BsonETL.put(record, column, BsonString(value))
          // A missing, non-string or unparseable source field leaves the record untouched.
          case None                           => record
        }
      }
  }

  def getAdjustment(info: Info) = {
    val raw = Period.of(info.year, info.month, info.day)
    // Any op other than exactly "Subtract" adds; for example, Subtract with 1, 2, 3 gives
    // P-1Y-2M-3D.
    if (info.op == "Subtract") raw.negated() else raw
  }
}
