/*
 * Reads a long value from the Config held by Elixir under a user-chosen key and writes it into
 * every record at a chosen field. build decodes the step JSON into Info and returns run as the
 * flow. buildPanel and savePanel turn the same Info into a two-item edit panel and back into step
 * JSON.
 */
package ambience.etl.config
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64
import scala.util.{Failure, Success, Try}

object ReadConfigLong extends PanelBuilder {
  case class Info(key: String = "", field: String = "")

  val stepType: ETLStepType = ETLStepType("config.ReadLong")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError. Success yields run with cxt and info already applied.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)(_)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to an empty key and field, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val key = PanelItem.text("key", "Key", info.key)
    val field = PanelItem.text("field", "Output", info.field)
    Task(Panel(List(key, field)))
  }

  def savePanel(
    cxt    : PanelBuilder.Context,
    step   : ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (ConfigCategory.canRead(info.key)) {
      // If safeFieldName gives nothing, the raw field name is used as written.
      val safeField = Util.safeFieldName(info.field).getOrElse(info.field)
      // A missing key or non-numeric value becomes a Failure, which is handed to cxt.logStart with
      // the error.
      Try(Elixir.get[Config].getLong(info.key)).map(BsonInt64(_)) match {
        case Success(value) =>
          from.map(BsonETL.put(_, safeField, value))
        case Failure(ex) =>
          cxt.logStart(from, Error(s"Can't read ${info.key}: $ex"))
      }
    } else {
      cxt.logStart(from, Error(s"Can't read ${info.key}: Access denied"))
    }
  }
}
