/*
 * Builds an ETL step that reads one integer from the application's Typesafe Config and writes it
 * as a BSON Int32 into a named field of each record. The build method decodes the step's JSON into
 * Info and hands it to run. The buildPanel and savePanel methods round-trip the same Info through
 * a two-field text panel. An unreadable key or a failed lookup passes the stream, with an error,
 * to cxt.logStart.
 */
package ambience.etl.config

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32
import scala.util.{Failure, Success, Try}
import com.typesafe.config.Config

object ReadConfigInt extends Builder with PanelBuilder {
  case class Info(key: String = "", field: String = "")

  val stepType = ETLStepType("config.ReadInt")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError, and success yields run partially applied.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed JSON falls back to blank fields so the panel still renders.
    val info  = step.json.as[Info].toOption.getOrElse(Info())

    val key   = PanelItem.text("key", "Key", value = info.key)

    val field = PanelItem.text("field", "Output", value = info.field)

    Task(Panel(List(key, field)))
  }
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Reads an integer config value (if the key is readable) and writes it into every record
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val key       = info.key

    if (!ConfigCategory.canRead(key)) cxt.logStart(from, Error(s"Can't read $key: Access denied"))
    else {
      // When safeFieldName returns None, the raw field name is used as is.
      val safeField = Util.safeFieldName(info.field).getOrElse(info.field)
      // The value is read once per run call, so every record gets the same value. Getting a
      // missing or non-integer key throws, and Try catches it.
      Try(Elixir.get[Config].getInt(key)).map(BsonInt32(_)) match {
        case Success(value)     => from.map(BsonETL.put(_, safeField, value))
        case Failure(ex)        => cxt.logStart(from, Error(s"Can't read $key: $ex"))
      }
    }
  }
}
