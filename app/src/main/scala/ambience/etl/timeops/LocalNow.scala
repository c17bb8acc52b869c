/*
 * Builds and saves a settings panel for a step that writes the current time into each record, and
 * builds the stream transform that does it. Saved step JSON is laid over default settings before
 * decoding. At build time the pattern and locale become one formatter, which is shared by every
 * record.
 */
package ambience.etl.timeops

import ambience.bson.BsonETL
import ambience.etl.dateops.DateUtil
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.timestamp.FormatLogic
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZonedDateTime}
import scala.util.{Failure, Success}

/** Adds the current time, formatted with the configured pattern and locale, as a field of each record */
object LocalNow extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("time.LocalNow")

  /**
   * Lazy, so the clock is looked up only on first use.
   */
  lazy val clock = Elixir.get[com.alvator.arch.Clock]

  final case class Info(
    column: String = "Local Now",
    format: String = "HH:mm:ss",
    locale: String = ""
  )
  /**
   * Base for deepMerge: keys missing from step.json keep these defaults, e.g. only format given
   * still yields column "Local Now".
   */
  val InfoJson = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    val json = InfoJson.deepMerge(step.json)
    // If decoding still fails, the panel silently shows all defaults.
    val info = json.as[Info].toOption.getOrElse(Info())

    val format = text("format", "Format", info.format)
    val locale = select("locale", "Locale", Json.fromString(info.locale), DateUtil.localeChoices)
    val column = text("column", "Output Field", info.column)
    Task(Panel(List(format, locale, column)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Stored JSON is replaced by the re-encoded Info, so keys other than the three fields are
    // dropped.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def augment(info: Info, formatter: DateTimeFormatter)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty output field name disables the step, passing records through unchanged.
    if (info.column.isEmpty)
      from
    else
      from.map(doc => {
        // The clock is read per record, so records in one stream can get different times.
        val zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(clock.now()), clock.zoneId)
        BsonETL.put(doc, info.column, BsonString(formatter.format(zonedDateTime)))
      })

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Left(err) => Left(error(step, err))
      case Right(info) =>
        val locale = DateUtil.getLocale(info.locale)
        // An invalid pattern fails the build rather than failing per record.
        FormatLogic.buildFormatter(info.format, locale) match {
          case Success(formatter) => Right(augment(info, formatter))
          case Failure(err) => Left(BuildError(s"Can't build formatter ${info.format}", step, err))
        }
    }
  }
}
