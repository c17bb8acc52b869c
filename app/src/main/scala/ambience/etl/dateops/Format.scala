/*
 * Defines the "date.Format" ETL step, which rewrites a string date field of each record into a
 * chosen pattern and locale. The step's settings live in its json as an Info, merged onto the
 * InfoJson defaults before use. buildPanel and savePanel let a user view and edit those settings.
 * build decodes them, builds a DateTimeFormatter once, and returns augment with its last parameter
 * list open as the flow. For each record, the flow parses the field with maybeParse, formats it,
 * and writes the result back; any failure is passed to the context's record logger instead.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.dateops.DateUtil.{getLocale, localeChoices, maybeParse}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.timestamp.FormatLogic.buildFormatter
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.reactive.Observable
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

import scala.util.{Failure, Success}
import java.time.format.DateTimeFormatter

object Format extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("date.Format")

  /**
   * The defaults shown here seed InfoJson, so a step whose json leaves out a key falls back to
   * them.
   */
  final case class Info(sourceField: String        = "", 
                        format: String             = "dd/MM/yyyy",
                        locale: String             = "",
                        destField: String          = "")

  // Default settings, used as the base that a step's own json is merged onto
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // If decoding fails, the panel shows all defaults instead of reporting an error.
    val info = json.as[Info].toOption.getOrElse(Info())
    val fieldName = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val format = PanelItem.text("format", "Format", info.format)
    val locale = PanelItem.select("locale", "Locale", Json.fromString(info.locale), localeChoices)
    val destField = PanelItem.text("destField", "Result Field", info.destField)

    Task(Panel(List(fieldName, format, locale, destField)))
  }

  override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task{
    // A decoding failure becomes its message string; on success the step's json is replaced
    // wholesale by the encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }  

  /**
   * The record stream is a separate parameter list, so build can hand back the partially applied
   * function as the flow.
   */
  def augment(cxt: Builder.Context, info: Info, formatter: DateTimeFormatter)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without a result field, the formatted value replaces the source field
    val dest = if(info.destField.isEmpty()) info.sourceField else info.destField

    // A record whose field is missing, is not a string, or fails to parse or format goes to
    // logRecord and is not written.
    from.mapEval { doc =>
      BsonETL.get(doc, info.sourceField) match {
        case Some(s: BsonString) => formatDate(formatter, s.getValue) match {

          case Right(result) => {
            Task(BsonETL.put(doc, dest, BsonString(result)))
          }
          case Left(msg) => cxt.logRecord(doc, msg)
        }
        case Some(x) => cxt.logRecord(doc, Debug(s"String expected, got ${x}"))
        case None => cxt.logRecord(doc, Debug(s"Missing field ${info.sourceField}"))
      }
    }

  }

  def formatDate(formatter: DateTimeFormatter, date: String): Either[LogMessage, String] = 
    maybeParse(date) match {
      // Try turns an exception from format into a Left, so one bad value does not fail the stream.
      case Some(dt) => scala.util.Try(dt.format(formatter)) match {
        case Success(s) => Right(s)
        case Failure(ex) => Left(Debug(s"Error formatting string: ${ex}"))
      }
      case _ => Left(Debug(s"String cannot be parsed as an ISODate (yyyy-MM-dd): ${date}"))
    }  

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // The merge mirrors buildPanel, but here a decoding failure is a build error rather than a
    // silent fallback.
    val json = InfoJson.deepMerge(step.json)

    json.as[Info] match {
      case Left(err) => Left(error(step, err))
      case Right(info) => {
        val locale = getLocale(info.locale)
        // A pattern that buildFormatter rejects fails the build, with the pattern named in the
        // message.
        buildFormatter(info.format, locale) match {
          case Success(formatter) => Right(augment(cxt, info, formatter))
          case Failure(err) => Left(BuildError(s"Can't build formatter ${info.format}", step, err))
        }
      }
    }

  }
}
