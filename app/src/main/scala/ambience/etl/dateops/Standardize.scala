/*
 * Rewrites date strings in selected columns from a user-given pattern into ISO form as an ETL
 * step. buildPanel and savePanel move the step's settings between its stored JSON and an editing
 * panel. build decodes the same settings and hands them to standardize, which builds one formatter
 * and passes every record through eachCol once per listed column.
 */
package ambience.etl.dateops

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatter.{ISO_DATE, ofPattern}

import scala.util.Try

import cats.implicits.*
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonString, BsonValue}

import ambience.bson.BsonETL.{get, put}
import ambience.etl.*
import ambience.panel.Panel
import ambience.etl.serverui.{*, given}

object Standardize extends PanelBuilder:

  val stepType = ETLStepType("date.Standardize")

  import DateUtil.*

  final case class Info(
      column: String = "",
      format: String = "dd/MM/yyyy",
      locale: String = "",
  )

  val InfoJson = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Stored JSON is merged over the defaults, so absent fields take Info's defaults and stored
    // values win.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption getOrElse Info()

    val column = PanelItem.text("column", "Date Fields", info.column)
    val format = PanelItem.text("format", "From Date Format", info.format)
    val locale =
      PanelItem.select("locale", "Locale", Json.fromString(info.locale), localeChoices)

    Task {
      Panel(List(column, format, locale))
    }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def standardize(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) =
    // "a, b" yields columns "a" and "b"; an empty setting yields one empty name.
    val cols = info.column.split(",").nn.map(_.nn.trim.nn)

    import cxt.logStart

    try
      val locale          = getLocale(info.locale)
      val parseFormatter  = ofPattern(info.format).nn.withLocale(locale).nn
      val logic = eachCol(parseFormatter)
      // A column that fails to convert leaves the record as it was
      from.map { record => cols.foldLeft(record) { case (r, col) => logic(r, col).getOrElse(r) } }
    catch case t: Throwable => logStart(from, Error(s"Can't parse ${info.format}: $t"))

  /**
   * A missing column or non-string value returns the record unchanged; a parse failure becomes a
   * Failure. With "dd/MM/yyyy", "05/03/2021" becomes "2021-03-05".
   */
  def eachCol(parseFormatter: DateTimeFormatter)(r: ETLRecord, col: String): Try[ETLRecord] = Try {
    val dateValue = get(r, col).flatMap(asString).map(LocalDate.parse(_, parseFormatter))
    val reformatted = dateValue.map(_.format(ISO_DATE))
    reformatted.map(repr => put(r, col, BsonString(repr))).getOrElse(r)
  }

  /**
   * Only BSON strings are converted; any other type gives None and is skipped.
   */
  def asString(bv: BsonValue) =
    bv match
      case s: BsonString => Some(s.getValue.nn)
      case _ => None

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError through error.
    json.as[Info].bimap(error(step, _), standardize(cxt))
