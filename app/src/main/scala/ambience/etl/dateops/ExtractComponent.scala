/*
 * Adds one ETL step that reads a date string from a record field, parses it, and writes a chosen
 * part of it back into the record, such as year, quarter, month, day or week number. The panel
 * methods turn the step's stored JSON into a three-field form and store the submitted form back as
 * Info. build decodes Info and hands it to run, which maps every record through component lookup
 * and doExtract. If the field is missing, the string does not parse or the part cannot be
 * computed, the record passes through unchanged.
 */
package ambience.etl.dateops

import java.time.LocalDate
import java.time.format.{DateTimeFormatter, TextStyle}
import java.time.temporal.WeekFields

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import monix.eval.Task
import io.circe.generic.auto._
import io.circe.syntax._
import org.mongodb.scala.bson.{BsonInt32, BsonString, BsonValue}

import monix.reactive.Observable
import io.circe.Json

import java.util.Locale

import scala.util.Try

object ExtractComponent extends PanelBuilder {

  /**
   * Field names match the panel item keys, so the submitted form JSON decodes straight into Info.
   * The defaults are used when a step's JSON does not decode.
   */
  case class Info(
      sourceField: String = "",
      targetType: String = "Year",
      destField: String = ""
  )

  /**
   * The label serves as the select choice value, the stored targetType and the lookup key.
   * Renaming a label makes steps that saved the old one fall back to Year.
   */
  abstract class DateComponent(val label: String) {
    def extract(dt: LocalDate): Option[BsonValue]
  }

  val DateYear = new DateComponent("Year") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // Years of 1000 or below yield None, which leaves the record untouched.
      Option(dt.getYear)
        .filter(i => i > 1000)
        .map(num => BsonInt32(num))
  }

  val DateYearString = new DateComponent("Year String") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getYear)
        .filter(i => i > 1000)
        .map(num => BsonString(num.toString))
  }

  val DateQuarterName = new DateComponent("Quarter Name") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getMonthValue)
        .map { m =>
          // Example: month 5 gives ceil(5/3.0) = ceil(1.67) = 2, so the result is "Q2". Month 12
          // gives 4.
          if(m == 12) 4
          else math.ceil(m / 3d).toInt
        }
        .map(n => BsonString(s"Q$n"))
  }

  val DateQuarter = new DateComponent("Quarter") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getMonthValue)
        .map { m =>
          if(m == 12) 4
          else math.ceil(m / 3d).toInt
        }
        .map(BsonInt32(_))
  }

  val DateMonth = new DateComponent("Month") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(BsonInt32(dt.getMonthValue))
  }

  val DateMonthPaddedZero = new DateComponent("Month (Padded 0)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // Pads to two digits, so 3 becomes "03".
      Option(dt.getMonthValue)
        .map(i => f"$i%02d")
        .map(BsonString.apply)
  }

  val DateMonthName = new DateComponent("Month Name") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // The name follows the JVM default locale, so the same date can produce different text on
      // differently configured hosts.
      Option(dt.getMonth.getDisplayName(TextStyle.FULL, Locale.getDefault))
        .map(BsonString.apply)
  }

  val DateMonthShortName = new DateComponent("Month Short Name") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getMonth.getDisplayName(TextStyle.SHORT, Locale.getDefault))
        .map(BsonString.apply)
  }

  val DateDay = new DateComponent("Day") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getDayOfMonth)
        .map(BsonInt32(_))
  }

  val DateDayPaddedZero = new DateComponent("Day (Padded Zero)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Option(dt.getDayOfMonth)
        .map(i => f"$i%02d")
        .map(BsonString.apply)
  }

  val DayOfWeek = new DateComponent("Day of Week (Sunday=0)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // ISO day values run Monday=1 .. Sunday=7; modulo maps Sunday to 0
      Try(dt.getDayOfWeek.getValue % 7)
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekISO = new DateComponent("Week of Year (ISO)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // Under WeekFields.weekOfYear, days before the first full week of the year get week 0.
      Try(dt.get(WeekFields.ISO.weekOfYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekSunday = new DateComponent("Week of Year (Sunday)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Try(dt.get(WeekFields.SUNDAY_START.weekOfYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekBasedYearISO = new DateComponent("Week-based Year (ISO)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      // Near the turn of a year, the week-based year can differ from the calendar year. It pairs
      // with weekOfWeekBasedYear, which runs from 1 to 53.
      Try(dt.get(WeekFields.ISO.weekBasedYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekBasedYearSunday = new DateComponent("Week-based Year (Sunday)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Try(dt.get(WeekFields.SUNDAY_START.weekBasedYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekBasedISO = new DateComponent("Week of Week-based Year (ISO)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Try(dt.get(WeekFields.ISO.weekOfWeekBasedYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val DateWeekBasedSunday = new DateComponent("Week of Week-based Year (Sunday)") {
    override def extract(dt: LocalDate): Option[BsonValue] =
      Try(dt.get(WeekFields.SUNDAY_START.weekOfWeekBasedYear()))
        .toOption
        .map(BsonInt32(_))
  }

  val All = List(
    DateYear,
    DateYearString,
    DateQuarterName,
    DateQuarter,
    DateMonth,
    DateMonthPaddedZero,
    DateMonthName,
    DateMonthShortName,
    DateDay,
    DateDayPaddedZero,
    DayOfWeek,
    DateWeekISO,
    DateWeekSunday,
    DateWeekBasedYearISO,
    DateWeekBasedYearSunday,
    DateWeekBasedISO,
    DateWeekBasedSunday
  )

  /**
   * Labels are sorted alphabetically for the dropdown. Each choice's value is the label itself,
   * and that value is what targetType stores.
   */
  val selectChoices = All
    .map(_.label)
    .sorted
    .map(s => SelectChoice(s, Json.fromString(s)))

  val dateFormatter = DateTimeFormatter.ISO_DATE

  val stepType: ETLStepType = ETLStepType("date.ExtractComponent")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Missing or malformed JSON falls back to the default Info, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val fieldName = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val targetType = PanelItem.select("targetType", "Extract", Json.fromString(info.targetType), selectChoices, required = true)
    val destination = PanelItem.text("destField", "Output Field", info.destField)
    Task(Panel(List(fieldName, targetType, destination)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns circe's message as Left. On success, only the step's json is
    // replaced.
    results
      .as[Info]
      .bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
  }

  /**
   * A decode failure becomes a BuildError through error(step). On success, run(info) becomes the
   * flow, with info fixed for every record.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    json
      .as[Info]
      .bimap(
        err => error(step)(err),
        run
      )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map { record =>

    // The source is read as a BsonString. When get yields None, the record falls through to the
    // unchanged case.
    val source = record
      .get[BsonString](info.sourceField)
      .map(_.getValue)

    val component = this.component(info)

    val result = source.flatMap(doExtract(component))

    result match {
      case Some(value) =>
        // A blank or whitespace-only destField makes the extracted value overwrite the source date
        // field.
        if(info.destField.trim.nonEmpty) BsonETL.put(record, info.destField, value)
        else BsonETL.put(record, info.sourceField, value)

      case None =>
        // Unable to extract component
        record
    }
  }

  private def component(info: Info): DateComponent = {
    // A targetType that matches no label falls back to DateYear.
    All.find(_.label == info.targetType).getOrElse(DateYear)
  }

  def doExtract(component: DateComponent)(source: String): Option[BsonValue] =
    // A failure to parse and an empty extraction both return None.
    DateUtil.maybeParse(source).flatMap(dt => component.extract(dt))

}
