/*
 * Builds an ETL step that reads one boolean from application config and writes it into every
 * record under a chosen field. build decodes the step's JSON into Info and hands it to run, which
 * returns the record transform. buildPanel and savePanel carry the same two fields through an
 * editable panel. A failed read or denied key is passed to cxt.logStart as an Error instead.
 */
package ambience.etl.config

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.etl.serverui.PanelBuilder.Context as PCxt
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error
import com.typesafe.config.Config
import io.circe.Json
import io.circe.syntax.*
import io.circe.generic.auto.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

import scala.util.{Failure, Success, Try}

object ReadConfigBoolean extends PanelBuilder {
  case class Info (
    key:   String = "",
    field: String = ""
  )

  val stepType = ETLStepType("config.ReadBoolean")

  def build (cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError via error(step); on success, run(cxt) is partially
    // applied to give the flow.
    step.json.as[Info]
      .bimap(error(step), run(cxt))
  }

  def buildPanel (cxt: PCxt, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to an empty Info, so the panel still opens with blank fields.
    val info = step.json.as[Info]
      .toOption
      .getOrElse(Info())

    val key   = PanelItem.text("key",    "Key",    info.key)
    val field = PanelItem.text("field",  "Output", info.field)

    Task(Panel(List(key, field)))
  }

  def savePanel (
    cxt: PCxt, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  def run (cxt: Context)(info: Info)
          (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import ambience.etl.config.{ConfigCategory as CC}

    // The category check runs first, so a denied key is never read from config.
    if (CC.canRead(info.key)) {
      // Fall back to the raw field name if it can't be made safe
      val safeField = Util.safeFieldName(info.field).getOrElse(info.field)
      // The value is read once per run, not per record; Try turns a missing key or non-boolean
      // value into Failure.
      Try(Elixir.get[Config].getBoolean(info.key))
        .map(BsonBoolean(_)) match {
          case Success(value) =>
            from.map(BsonETL.put(_, safeField, value))

          case Failure(ex) => cxt.logStart(from,
            Error(s"""Can't read ${info.key}: $ex""")
          )
        }
    }
    else cxt.logStart(from,
      Error(s"""Can't read ${info.key}: Access denied""")
    )
  }
}
