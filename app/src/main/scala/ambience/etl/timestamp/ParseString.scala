/*
 * Defines an ETL step that reads a string field from each record, parses it as a local date-time
 * using a configured pattern and locale, and stores the result as a BSON date in another field.
 * The panel methods turn the stored step JSON into form items and back. build merges the step JSON
 * over defaults, builds the formatter once, and returns a flow that passes each record through
 * run.
 */
package ambience.etl.timestamp

import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep}
import ambience.etl.ETLStepType
import ambience.bson.BsonETL._
import ambience.etl.dateops.DateUtil
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LogMessage}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonDateTime
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import scala.util.{Failure, Success, Try}

object ParseString extends PanelBuilder {
  final case class Info(
      sourceField:String = "",
      format:     String = "yyyy-MM-dd HH:mm:ss",
      locale:     String = "",
      destField:  String = "")

  val stepType = ETLStepType("timestamp.ParseString")

  /**
   * Merging step JSON over these defaults fills in missing keys, so a step holding only
   * sourceField still gets the default format.
   */
  val InfoJson = Info().asJson

  override def buildPanel(cxt:PanelBuilder.Context, step:ETLStep):Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Falls back to the defaults if decoding fails, so the panel can still open.
    val info = json.as[Info].toOption.getOrElse(Info())

    val fieldName = text("sourceField", "String Field", info.sourceField)
    val format    = text("format",      "Format",       info.format)
    val locale    = select("locale",    "Locale", Json.fromString(info.locale), DateUtil.localeChoices)
    val destField = text("destField",   "To Field",     info.destField)

    Task(Panel(List(fieldName, format, locale, destField)))
  }

  override def savePanel(cxt:PanelBuilder.Context, step:ETLStep, results:Json):Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info] bimap (
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  def parse(cxt:Context, info:Info, formatter:DateTimeFormatter)(from:Observable[ETLRecord]):Observable[ETLRecord] = {
    // An empty destField turns the step into a pass-through for the whole stream.
    if (info.destField.isEmpty) from else {
      // The zone is read once per flow, not once per record.
      val zoneId = Elixir.get[Clock].zoneId
      from.mapEval(run(cxt, info, formatter, zoneId))
    }
  }

  def run(cxt:Context, info:Info, formatter:DateTimeFormatter, zoneId:java.time.ZoneId)(doc:ETLRecord):Task[ETLRecord] = {
    doc.get[BsonString](info.sourceField) match {
      case Some(ts) =>
        val str = ts.getValue.trim
        // Blank strings are skipped without logging.
        if (str.isEmpty) Task.now(doc)
        else Try(LocalDateTime.parse(str, formatter)) match {
          case Success(dt) =>
            // Converts wall-clock time to epoch milliseconds in the clock's zone, so the same
            // string gives different instants under different zones.
            val newValue = BsonDateTime(dt.atZone(zoneId).toInstant.toEpochMilli)
            Task.now(doc.put(info.destField, newValue))
  
          // On a parse failure, the record is emitted as returned by logRecord, and destField is
          // not written.
          case Failure(ex) =>
            for {
              _   <- cxt.logT(LogMessage.Debug("Can't parse " + str + ": " + ex))
              ret <- cxt.logRecord(doc, LogMessage.Warn("Can't parse " + str))
            } yield ret
        }
      case None =>
        Task.now(doc)
    }
  }

  override def build(cxt:Context, step:ETLStep):Either[BuildError, BsonFlow] = {
    val json =InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Left(err)   => Left(error(step, err))
      case Right(info) =>
        val locale = DateUtil.getLocale(info.locale)
        // Building the formatter here makes a bad pattern a BuildError before any record flows.
        FormatLogic.buildFormatter(info.format, locale) match {
          case Success(formatter) => Right(parse(cxt, info, formatter) _)
          case Failure(err) => Left(BuildError("Can't build formatter " + info.format, step, err))
        }
    }
  }

}
