/*
 * Labels each record with the numeric range that a target column falls into, and writes that label
 * to a chosen column. build decodes the step JSON into BinProperties and passes them to run. run
 * reads the target with readDouble, turns the boundaries into Bins with createBins, and picks the
 * text through apply, possibleBin and alternateLabel. buildPanel and savePanel move the same
 * BinProperties between the step JSON and an editing panel, so each panel item key must match a
 * case class field name.
 */
package ambience.etl.data

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import _root_.io.circe.generic.auto._

import java.time.{LocalDate, LocalTime}
import java.time.format.DateTimeFormatter
import scala.annotation.tailrec
import scala.util.Try

object MakeBins extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("data.MakeBins")

  case class BinBoundary(value: Int = 0)

  /**
   * Int.MinValue and Int.MaxValue mark an open side; a Bin with both open prints as "<
   * 2147483647", because the lower check wins.
   */
  case class Bin(min: BinBoundary = BinBoundary(Int.MinValue), max: BinBoundary = BinBoundary(Int.MaxValue)) {
    override def toString: String =
      if (min.value == Int.MinValue) {
        s"< ${max.value}"
      } else if (max.value == Int.MaxValue) {
        s"> ${min.value}"
      } else {
        s"${min.value} to ${max.value}"
      }
  }

  case class BinProperties(
      target: String = "",
      bounds: List[BinBoundary] = Nil,
      label: String = "",
      labelColumn: String = "",
      labelOther: Boolean = true
  )

  def unlabel(props: BinProperties): BinProperties = props.copy(labelOther = false)

  override def buildPanel(
      cxt: PanelBuilder.Context,
      step: ETLStep
  ): Task[Panel] = {
    // An undecodable step JSON falls back to blank properties, so the panel still opens.
    val params = step.json.as[BinProperties].toOption.getOrElse(BinProperties())

    val target        = PanelItem.text("target", "Column to Bin:", params.target)
    val boundaryValue = PanelItem.integer("value", "Add Boundary:", 0)
    val boundaryPanel = Panel(List(boundaryValue))
    val boundaries    = PanelItem.multi("bounds", "Boundaries", boundaryPanel, params.bounds.map(_.asJson))
    val labelColumn   = PanelItem.text("labelColumn", "Save to Column:", params.labelColumn)
    val newLabel      = PanelItem.text("label", "With Label:", params.label)
    val labelOther    = PanelItem.checkbox("labelOther", "Bin Other Values", params.labelOther)

    Task {
      Panel(
        List(
          target,
          labelColumn,
          newLabel,
          boundaries,
          labelOther
        )
      )
    }
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure is returned as its message; on success the step JSON is replaced by the
      // re-encoded properties.
      results.as[BinProperties].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(info: BinProperties)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A blank label column makes the step pass records through unchanged.
    if (info.labelColumn.trim.isEmpty) {
      from
    } else {
      from.map { record =>
        // The bins are rebuilt for every record.
        val bins = createBins(info.bounds)
        // A missing or unreadable target is binned as 0.0.
        val valueToBin = readDouble(info.target, record)
          .getOrElse(0.0)

        val possibleExistingLabel = record.get[BsonString](info.labelColumn).map(_.asString().getValue)

        val label = apply(valueToBin, possibleExistingLabel, bins, info.label, info.labelOther)

        record.updated(
          info.labelColumn,
          label
        )
      }
    }

  // Turns the sorted boundaries into consecutive bins; the first bin is open below.
  @tailrec
  def createBins(
      limits: List[BinBoundary] = Nil,
      made: List[Bin] = Nil
  ): List[Bin] =
    limits.sortBy(_.value) match {
      case Nil =>
        made

      case fence :: others =>
        made.lastOption.map(_.max) match {
          case Some(upperBound) =>
            // Each new bin starts where the previous one ended. For bounds 10, 5, 20 the result is
            // "< 5", "5 to 10", "10 to 20", with no bin above 20.
            createBins(others, made :+ Bin(upperBound, fence))

          case None =>
            createBins(others, List(Bin(max = fence)))
        }
    }

  def apply(
      valueToBin: Double,
      possibleExistingLabel: Option[String],
      bins: List[Bin],
      label: String = "",
      labelOther: Boolean = true
  ): String = {
    val binLabelOp = possibleBin(valueToBin, bins, label)
    binLabelOp.getOrElse(alternateLabel(labelOther, possibleExistingLabel))
  }

  def alternateLabel(labelOther: Boolean, existingLabel: Option[String]): String = {
    val defaultOtherLabel = if (labelOther) "Others" else ""
    existingLabel.getOrElse(defaultOtherLabel)
  }

  def possibleBin(
      valueToBin: Double,
      bins: List[Bin],
      label: String = "",
  ): Option[String] = {

    // Pairs of adjacent bins are skipped while the second bin ends below the value. Within the
    // first remaining pair, the first bin is chosen only if the value is strictly below its max.
    // For example, with bins "< 5", "5 to 10", "10 to 20", the values 3, 5, 10 and 20 give "< 5",
    // "5 to 10", "5 to 10" and "10 to 20", and 25 gives None.
    val defaultBinLabel =
      bins
        .sliding(2)
        .to(LazyList)
        .dropWhile {
          case List(Bin(_, _), Bin(_, end)) =>
            end.value < valueToBin
          case List(Bin(_, end)) =>
            end.value < valueToBin
          // sliding(2) only yields windows of one or two elements, so this case does not occur for
          // a finite list.
          case other =>
            throw new MatchError("Unexpected match: " + other)
        }
        .headOption
        .flatMap {
          case first :: second :: Nil =>
            if (valueToBin < first.max.value) {
              Some(first)
            } else {
              Some(second)
            }
          case first :: Nil =>
            // With a single bin "< 5", the value 5 yields None.
            Option.when(valueToBin < first.max.value)(first)
          case _ => None
        }
        .map(_.toString)

    // A non-blank custom label replaces the range text for every matched value; Option guards
    // against a null label.
    defaultBinLabel.map(bin => Option(label.trim).filter(_.nonEmpty).getOrElse(bin))
  }

  def readDouble(column: String, record: ETLRecord): Option[Double] = {
    val possibleLong      = record.get[BsonInt64](column).map(_.asInt64().doubleValue())
    val possibleDouble    = record.get[BsonDouble](column).map(_.asDouble().getValue)
    val possibleInt       = record.get[BsonInt32](column).map(_.asInt32().doubleValue())
    val possibleDate      = record.get[BsonString](column).flatMap { repr => Try(LocalDate.parse(repr.getValue, DateTimeFormatter.ISO_LOCAL_DATE)).toOption }.map(_.toEpochDay.doubleValue)
    val possibleTime      = record.get[BsonString](column).flatMap { repr => Try(LocalTime.parse(repr.getValue, DateTimeFormatter.ISO_LOCAL_TIME)).toOption }.map(_.toSecondOfDay.doubleValue)
    val possibleTimeStamp = record.get[BsonDateTime](column).map(_.asDateTime().getValue.doubleValue)

    // A double wins, then a long, an int, an ISO date string as an epoch day, an ISO time string
    // as seconds of day, and finally a BSON date-time in its raw value.
    possibleDouble orElse possibleLong orElse possibleInt orElse possibleDate orElse possibleTime orElse possibleTimeStamp
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error.
    step.json.as[BinProperties].bimap(error(step, _), info => run(info))

}
