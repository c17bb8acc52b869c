/*
 * Assigns each record a bin label: a number, date or time read from a target column is tested
 * against an inclusive range, and the result is written to a destination column. An out-of-range
 * value gets the record's existing label or a fallback. Settings live in the step's JSON as
 * BinProperties. buildPanel shows them as form fields, and savePanel decodes the edited form back
 * into the step. build decodes the same JSON into a flow that runs apply on each record.
 */
package ambience.etl.data

import java.time._
import java.time.format.DateTimeFormatter

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

import scala.util.Try

object MakeBin extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("data.MakeBin")

  case class BinProperties(target: String = "", lowerLimit: Int = 0, upperLimit: Int = 0, label: String = "",
                           labelColumn: String = "", labelOther: Boolean = true)

  def unlabel(props: BinProperties): BinProperties = props.copy(labelOther = false)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json: Json = step.json
    // Settings that are malformed or missing fall back to all defaults instead of failing, so the
    // panel opens with blank fields.
    val params = json.as[BinProperties].toOption.getOrElse(BinProperties())

    import ambience.etl.serverui.PanelItem._

    val target = text("target", "Column to Bin:", params.target)
    val lowerLimit = integer("lowerLimit", "Bin Start:", params.lowerLimit)
    val upperLimit = integer("upperLimit", "Bin End:", params.upperLimit)
    val labelColumn = text("labelColumn", "Save to Column:", params.labelColumn)
    val newLabel = text("label", "With Label:", params.label)
    val labelOther = checkbox("labelOther", "Bin Other Values", params.labelOther)
    Task(Panel(List(target, lowerLimit, upperLimit, labelColumn, newLabel, labelOther)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    // A decode failure becomes Left with the circe error message. On success, the step's JSON is
    // replaced by the re-encoded properties.
    Task(results.as[BinProperties].bimap(_.message, info => step.copy(json = info.asJson)))
  }

  def run(info: BinProperties)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // A blank destination column makes the step a pass-through. An absent or unreadable target
    // counts as 0, so it lands in the bin whenever 0 lies within the limits.
    if(info.labelColumn.trim.isEmpty) from else from.map { record =>
      val valueToBin: Double = readDouble(info.target, record).getOrElse(0d)
      val possibleExistingLabel: Option[String] = record.get[BsonString](info.labelColumn).map(_.asString().getValue)
      val label: String = apply(valueToBin, possibleExistingLabel, info)
      record.updated(info.labelColumn, label)
    }
  }

  /**
   * Values in range always get the bin label. For limits 10 and 20 with a blank label, 15 gives
   * "10 to 20". 25 with an existing label "A" gives "A". 25 with no existing label and labelOther
   * false gives "".
   */
  def apply(valueToBin: Double, possibleExistingLabel: Option[String], info: BinProperties): String = {
      val binLabelOp = possibleBin(info, valueToBin)
      val otherLabel = alternateLabel(info, possibleExistingLabel)
      binLabelOp.getOrElse(otherLabel)
  }

  def alternateLabel(info: BinProperties, existingLabel: Option[String]): String = {
    val defaultOtherLabel = if (info.labelOther) "Others" else ""
    existingLabel.getOrElse(defaultOtherLabel)
  }

  def possibleBin(info: BinProperties, valueToBin: Double): Option[String] = {
    // Both limits are inclusive. A label made only of spaces counts as blank and yields the
    // default "lower to upper" text.
    val inBin = valueToBin >= info.lowerLimit && valueToBin <= info.upperLimit
    val defaultBinLabel = info.lowerLimit + " to " + info.upperLimit
    Option(info.label.trim).filter(_.nonEmpty).orElse(Some(defaultBinLabel)).filter(_ => inBin)
  }

  // Dates become epoch days, times seconds of day, timestamps epoch millis
  def readDouble(column: String, record: ETLRecord): Option[Double] = {
    val possibleLong = record.get[BsonInt64](column).map(_.asInt64().doubleValue())
    val possibleDouble = record.get[BsonDouble](column).map(_.asDouble().getValue)
    val possibleInt = record.get[BsonInt32](column).map(_.asInt32().doubleValue())
    val possibleDate: Option[Double] = record.get[BsonString](column)
      .flatMap(repr => Try(LocalDate.parse(repr.getValue, DateTimeFormatter.ISO_LOCAL_DATE)).toOption)
      .map(_.toEpochDay.toDouble)
    val possibleTime = record.get[BsonString](column)
      .flatMap(repr => Try(LocalTime.parse(repr.getValue, DateTimeFormatter.ISO_LOCAL_TIME)).toOption)
      .map(_.toSecondOfDay.toDouble)
    val possibleTimeStamp = record.get[BsonDateTime](column)
      .map(_.asDateTime().getValue.toDouble)
    // The first match wins, in this order: double, 64-bit integer, 32-bit integer, ISO date
    // string, ISO time string, then BSON date-time.
    possibleDouble orElse possibleLong orElse possibleInt orElse possibleDate orElse possibleTime orElse possibleTimeStamp
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = step.json
    // A decode failure becomes a BuildError through error. Success yields run with the settings
    // already applied.
    json.as[BinProperties].bimap(err => error(step, err), info => run(info))
  }
}
