/*
 * Adds a formatted string copy of a BSON datetime field to each ETL record, using a configurable
 * pattern and locale. buildPanel and savePanel move the step's settings between its stored JSON
 * and a four-item editing panel. build merges the stored JSON over the defaults, decodes it,
 * builds the formatter once and returns augment, partially applied, as the record flow.
 */
package ambience.etl.timestamp

import java.time.format.DateTimeFormatter
import scala.util.{Failure, Success}
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.dateops.DateUtil
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.mongodb.scala.bson.BsonString

object LocalFormat extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("timestamp.LocalFormat")

  final case class Info(
    sourceField: String = "",
    format: String = "yyyy-MM-dd HH:mm:ss",
    locale: String = "",
    destField: String = "")

  /**
   * Step JSON is deep-merged over these defaults, so a stored config that lacks some keys still
   * decodes.
   */
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption getOrElse Info()
    val fieldName = PanelItem.text("sourceField", "From Field", info.sourceField)
    val format = PanelItem.text("format", "Format", info.format)
    val locale = PanelItem.select("locale", "Locale", Json.fromString(info.locale), DateUtil.localeChoices)
    val destField = PanelItem.text("destField", "To Field", info.destField)

    Task(Panel(List(fieldName, format, locale, destField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // No merge with defaults here, so the panel results must decode as Info on their own; a decode
    // failure becomes its message.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def augment(info: Info, formatter: DateTimeFormatter)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without a destination field the records pass through unchanged
    if (info.destField.isEmpty) from
    else {
      // The zone is read once per assembled flow, so every record in the stream uses the same
      // zone.
      val zoneId = Elixir.get[com.alvator.arch.Clock].zoneId

      from map { doc =>
        BsonETL.get(doc, info.sourceField) match {
          // Only a BsonDateTime, whose value is epoch milliseconds, is formatted; a missing field
          // or any other type leaves the record unchanged.
          case Some(ts: BsonDateTime) =>
            BsonETL.put(doc, info.destField, BsonString(FormatLogic(formatter, ts.getValue, zoneId)))

          case _ => doc
        }
      }
    }
  }

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Left(err) => error(step, err).asLeft
      case Right(info) =>
        val locale = DateUtil.getLocale(info.locale)
        // An invalid pattern fails the build with a BuildError instead of failing while records
        // are processed.
        FormatLogic.buildFormatter(info.format, locale) match {
          case Success(formatter) => augment(info, formatter).asRight[BuildError]
          case Failure(err) => BuildError(s"Can't build formatter ${info.format}", step, err).asLeft[BsonFlow]
        }
    }
  }
}
