/*
 * ETL step that turns a date string field into the whole years, months, quarters or days elapsed
 * since a configured base date. buildPanel and savePanel map Info to and from a settings panel,
 * and build decodes the step's JSON into Info and returns run as the record flow. For each record,
 * run reads the source string, picks the unit with component and computes the count with doDiff.
 * The result is stored as an Int64 in destField, or over the source field when destField is blank.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.dateops.DateUtil.maybeParse
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString, BsonValue}
import scala.util.Try

/**
  * ETL Step for converting a Date field/value into the number of
  * elapsed years, months, quarters or days from a specified base date.
  */

object PeriodElapsedFromDate extends PanelBuilder {
  override val stepType: ETLStepType = ETLStepType("date.PeriodElapsedFromDate")

  case class Info(
    sourceField: String = "",
    base: String = "1970-01-01",
    targetType: String = "Year", // Year, Month, Quarter or Day
    destField: String = ""
  )

  /**
   * The order here is the order of the Time Unit choices in the panel.
   */
  val dateComponents = Array("Year", "Month", "Day", "Quarter")

  sealed trait DateComponent
  case object DateYear extends DateComponent
  case object DateMonth extends DateComponent
  case object DateQuarter extends DateComponent
  case object DateDay extends DateComponent

  val selectChoices =
    dateComponents.toList.map(k => Panel.SelectChoice(k, Json.fromString(k)))

  val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to the default Info, so the form opens with base
    // 1970-01-01 and Year.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val base = PanelItem.text("base", "Compare Against", info.base)
    val targetType =
      PanelItem.select(
        "targetType",
        "Time Unit",
        Json.fromString(info.targetType),
        selectChoices,
        multiple = false
      )
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(fieldName, base, targetType, destination)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String,ETLStep]] =
    // A decode failure becomes a Left holding circe's error message, and the step is left
    // unchanged.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  /*
   * Date handling
   */

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // run(info)(_) leaves the Observable parameter open, giving the flow function that build
    // returns.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)(_)
    )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val column = info.sourceField.trim
    val dest   = info.destField.trim
    // The base is parsed once per flow, and if maybeParse gives None, every record passes through
    // unchanged.
    val baseDateOp = maybeParse(info.base)

    from.map { record =>
      val source = record.get[BsonString](column).map(_.getValue)
      val result = baseDateOp.flatMap { base =>
        val targetComponent = component(info)
        source.flatMap(doDiff(targetComponent, base))
      }
      // A record is left as it was whenever the field is missing or the date can't be parsed or
      // compared.
      result match {
        case None => record
        case Some(value) =>
          if (dest.nonEmpty) {
            BsonETL.put(record, dest, value)
          } else {
            BsonETL.put(record, column, value)
          }
      }
    }
  }

  // Unknown target types fall back to years
  private def component(info: Info): DateComponent = {
    // Matching is case-sensitive, so "month" falls through to years.
    info.targetType match {
      case "Month"   => DateMonth
      case "Quarter" => DateQuarter
      case "Day"     => DateDay
      case _         => DateYear
    }
  }

  def doDiff(component: DateComponent, base: LocalDate)(source: String): Option[BsonValue] = {
    import ChronoUnit._

    // until counts whole units and truncates, so base 1970-01-01 to 1970-03-15 in MONTHS gives 2,
    // and dates before the base give negative counts.
    def diffImpl(dt: LocalDate, unit: ChronoUnit) = Try(base.until(dt, unit)).toOption

    // For example, 2 months gives 2/3 = 0.67, truncated to 0, plus one = quarter 1, and 3 months
    // gives quarter 2.
    def quarterDiff(dt: LocalDate) =
      // months, divided by 3, plus one
      diffImpl(dt, MONTHS).map { mths => (mths.toDouble / 3).toLong + 1 }

    maybeParse(source).flatMap { dt =>
      component match {
        case DateYear    => diffImpl(dt, YEARS)
        case DateMonth   => diffImpl(dt, MONTHS)
        case DateDay     => diffImpl(dt, DAYS)
        case DateQuarter => quarterDiff(dt)
      }
    }.map(BsonInt64(_))
  }

}
