package ambience.etl.timeops

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import ambience.bson.BsonETL
import ambience.etl.Builder
import ambience.etl.dateops.DateUtil
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.BuildError
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

/** Reformat a time column into a standard format. */
object Standardize extends PanelBuilder {
  val stepType = ETLStepType("time.Standardize")

  /** Operation configuration.
    *
    * @param column
    *   Name of field to reformat.
    * @param format
    *   Java time pattern representing current format of field.
    * @param locale
    *   Optional language tag to parse weekday / month names.
    */
  final case class Info(
      column: String = "",
      format: String = "HH:mm:ss",
      locale: String = ""
  )

  /** Allows for partial config */
  val InfoJson = Info().asJson

  override def buildPanel(
      cxt: PanelBuilder.Context,
      step: ETLStep
  ): Task[Panel] = {
    // Defaults sit under the stored config, so missing keys take the Info defaults and stored keys
    // win.
    val json = InfoJson.deepMerge(step.json)
    // Config that still fails to decode shows the default Info instead of failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())
    val column = PanelItem.text("column", "Time Field", info.column)
    val format = PanelItem.text("format", "From Time Format", info.format)
    val locale = PanelItem.select(
      "locale",
      "Locale",
      Json.fromString(info.locale),
      DateUtil.localeChoices
    )
    Task {
      Panel(
        List(
          column,
          format,
          locale
        )
      )
    }
  }
  override def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode error becomes the message, and the saved config is the whole decoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def standardize(info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val col = info.column
    // A bad pattern or locale throws here, and then the stream passes through unchanged.
    try {
      val locale = DateUtil.getLocale(info.locale)
      val parseFormatter =
        DateTimeFormatter.ofPattern(info.format).withLocale(locale)

      from.map { record =>
        // Any failure on one record returns that record untouched rather than ending the stream.
        try {
          // If the column yields no string, the record is returned as is.
          val dateValue = record
            .get[BsonString](col)
            .map(repr => LocalTime.parse(repr.getValue(), parseFormatter))
          val reformatted =
            // For example, format "HH.mm" turns "07.30" into "07:30:00".
            dateValue.map(dt => dt.format(DateTimeFormatter.ISO_LOCAL_TIME))
          reformatted
            .map { repr =>
              BsonETL.put(record, col, BsonString(repr))
            }
            .getOrElse(record)
        } catch { case _: Throwable => record }
      }
    } catch {
      case _: Throwable => from
    }
  }

  /** Build the Standardize stage (fault tolerant). Failure to build will result
    * in no-op. Failure to convert a date value will result in the value
    * remaining untransformed.
    */
  override def build(cxt: Builder.Context, step: ETLStep) = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(err => error(step, err), info => standardize(info))
  }
}
