/*
 * Defines an ETL step that reads one string from the application's Typesafe Config and writes it
 * onto each streamed record. build decodes the step's JSON into Info and hands back run as the
 * flow. buildPanel and savePanel let a UI edit the key and output field, round-tripping them
 * through circe.
 */
package ambience.etl.config

import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import com.typesafe.config.Config
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import scala.util.{Failure, Success, Try}

object ReadConfigString extends PanelBuilder {
  case class Info(key: String = "", field: String = "")

  /**
   * A decode failure becomes a BuildError.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => from => run(cxt)(info)(from)
      )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON gives an empty form rather than failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val key = PanelItem.text("key", "Key", info.key)
    val field = PanelItem.text("field", "Output", info.field)
    Task(Panel(List(key, field)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        _.message,
        info => {
          // The step's JSON is replaced wholesale by just key and field.
          val json = info.asJson
          step.copy(json = json)
        }
      )
  }

  val stepType: ETLStepType = ETLStepType("config.ReadString")

  // Writes the configured string value into the output field of every record, if the key may be read
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (ConfigCategory.canRead(info.key)) {
      // If sanitizing yields nothing, the raw field name is kept.
      val safeField = Util.safeFieldName(info.field).getOrElse(info.field)
      // Config is read once per run; a missing key or non-string value goes to the Failure branch.
      Try(Elixir.get[Config].getString(info.key)).map(BsonString(_)) match {
        case Success(value) => from.map(BsonETL.put(_, safeField, value))

        case Failure(ex) =>
          cxt.logStart(from, LogMessage.Error(s"Can't read ${info.key}: $ex"))
      }
    } else {
      cxt.logStart(from, LogMessage.Error(s"Can't read ${info.key}: Access denied"))
    }
  }
}
