/*
 * Adds the calendar gap between two string date fields of each record as years, months and
 * leftover days, written as 32-bit integers into configured output fields. The settings are an
 * Info stored as the step's JSON. buildPanel shows them as five text inputs, savePanel decodes the
 * submitted form back into the step, and build decodes them into a flow through run. A record
 * whose dates are absent, not BSON strings or not parsed by maybeParse passes through unchanged.
 */
package ambience.etl.dateops

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonInt32

/** Derives several age fields from start and end date fields */
object DateDiffsField extends PanelBuilder {
  import DateUtil._
  val stepType: ETLStepType = ETLStepType("date.DateDiffsField")

  case class Info(
      date1Field: String = "",
      date2Field: String = "",
      yearsField: String = "",
      monthsField: String = "",
      daysField: String = ""
  )
  case class Result(years: Int, months: Int, days: Int)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._
    // A step whose JSON is missing or fails to decode opens a blank form instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val date1Field = text("date1Field", "Start Date Field", info.date1Field)
    val date2Field = text("date2Field", "End Date Field", info.date2Field)
    val yearsField = text("yearsField", "Years Field", info.yearsField)
    val monthsField = text("monthsField", "Months Field", info.monthsField)
    val daysField = text("daysField", "Days Field", info.daysField)
    Task(Panel(List(date1Field, date2Field, yearsField, monthsField, daysField)))
  }
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decoding failure yields its message as Left and leaves the step unsaved.
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  override def build(cxt: Builder.Context, step: ETLStep):
    Either[BuildError, BsonFlow] = step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)
  )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without both input field names the step copies records through untouched.
    if (info.date1Field.isEmpty || info.date2Field.isEmpty)
      from
    else
      from map { doc =>
        val optD1D2 = for {
          d1 <- extractDate(doc, info.date1Field)
          d2 <- extractDate(doc, info.date2Field)
        } yield (d1, d2)

        optD1D2 match {
          case Some((d1, d2)) =>
            val result = buildResult(d1, d2)
            val steps = List(
              add(info.yearsField, result.years) _,
              add(info.monthsField, result.months) _,
              add(info.daysField, result.days) _
            )

            // Each add skips a blank output name, so any subset of the three outputs can be
            // written.
            steps.foldLeft(doc) { (doc, f) => f(doc) }

          case None => doc
        }
      }

  def add(field: String, value: Int)(doc: ETLRecord): ETLRecord =
    if (field.isEmpty) doc
    else BsonETL.put(doc, field, BsonInt32(value))

  def extractDate(doc: ETLRecord, field: String): Option[LocalDate] =
    BsonETL.get(doc, field) match {
      case Some(s: BsonString) => maybeParse(s.getValue)
      case _                   => None
    }

  /**
   * Example: 2020-03-15 to 2023-05-10 gives 3 years to 2023-03-15, then 1 month to 2023-04-15,
   * then 25 days, so Result(3, 1, 25).
   */
  def buildResult(base: LocalDate, dt: LocalDate): Result = {
    val years        = base.until(dt, ChronoUnit.YEARS).toInt
    val sameYear     = base.plusYears(years)

    val months       = sameYear.until(dt, ChronoUnit.MONTHS).toInt
    val sameMonth    = sameYear.plusMonths(months)

    val days         = sameMonth.until(dt, ChronoUnit.DAYS).toInt

    Result(years, months, days)
  }

}
