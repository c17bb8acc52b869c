/*
 * Writes the current date, formatted with a configured pattern and locale, into a named field of
 * each record. The panel methods turn the step's JSON into three form fields and decode submitted
 * values back into the step. build checks the pattern first and then plugs standardize into the
 * flow.
 */
package ambience.etl.dateops

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import ambience.bson.BsonETL
import ambience.etl.dateops.DateUtil.{getLocale, localeChoices}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.*
import ambience.panel.Panel
import cats.implicits.*
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.reactive.Observable

object Today extends PanelBuilder:
  override val stepType: ETLStepType = ETLStepType("date.Today")

  case class Info(
    column: String = "Today",
    format: String = "yyyy-MM-dd",
    locale: String = ""
  )

  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Defaults in InfoJson fill in keys that the step's JSON lacks. If decoding still fails, all
    // fields use their defaults.
    val info   = (InfoJson deepMerge step.json).as[Info].toOption.getOrElse(Info())
    val format = PanelItem.text("format", "Format", info.format)
    val column = PanelItem.text("column", "Output Field", info.column)
    val locale = PanelItem.select(
      "locale",
      "Locale",
      Json.fromString(info.locale),
      localeChoices
    )
    Task(
      Panel(
        List(
          format,
          column,
          locale
        )
      )
    )

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task:
    // A decoding failure becomes its message. On success the step's JSON is replaced by the
    // decoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def standardize(info: Today.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val col            = info.column
    // The date is read once when the flow is built, so every record gets the same string even if
    // the stream runs past midnight.
    val today          = LocalDate.now()
    val locale         = getLocale(info.locale)
    val parseFormatter = DateTimeFormatter.ofPattern(info.format).withLocale(locale)
    val repr           = today.format(parseFormatter)
    from.map(doc => BsonETL.put(doc, col, BsonString(repr)))

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    val json = InfoJson deepMerge step.json
    json
      .as[Info]
      .flatMap(info =>
        Either
          .catchNonFatal(LocalDate.now().format(DateTimeFormatter.ofPattern(info.format)))
          .bimap(e => DecodingFailure(e.getMessage, Nil), _ => info)
      )
      .bimap(error(step), standardize)
