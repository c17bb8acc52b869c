/*
 * Adds a configuration object to every record that passes through an ETL step. build decodes the
 * step JSON into an Info holding the config path and the output field, then returns run partially
 * applied. The panel methods show and save those same two values. run reads the object from the
 * shared Typesafe config, turns it into a BsonDocument and puts it on each record, or logs an
 * error if access is denied or the read fails.
 */
package ambience
package etl
package config

import scala.util.{ Failure, Success, Try }

import cats.implicits._
import com.typesafe.config.{ConfigObject, ConfigRenderOptions, Config => TSConfig}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument

import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.Error

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem._
import ambience.etl.Builder._
import ambience.etl.Util._
import ambience.panel.Panel
import ambience.etl.serverui.PanelBuilder

object ReadConfigObject extends PanelBuilder {
  /**
   * The empty defaults let buildPanel show blank inputs when the step JSON doesn't decode.
   */
  case class Info(key: String = "", field: String = "")

  val stepType = ETLStepType("config.ReadObject")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json

    json.as[Info].bimap(error(step,_), { info =>
      run(cxt)(info)(_)
    })
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    val info = json.as[Info].toOption.getOrElse(Info())

    val key   = text("key", "Key", info.key)
    val field = text("field", "Output", info.field)

    Task(Panel(List(key, field)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, { info =>
        step.copy(json = info.asJson)
      })
    }
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import cxt._

    // only config paths the category allows may be exposed
    if (ConfigCategory.canRead(info.key)) {
      // Falls back to the raw name when safeFieldName gives no value.
      val field = safeFieldName(info.field).getOrElse(info.field)

      // The object is read and converted once per run call, so every record gets the same
      // document. A missing path or a non-object value throws and lands in Failure.
      Try(Elixir.get[TSConfig].getObject(info.key)).map(toDoc) match {
        case Success(value) =>
          from.map(BsonETL.put(_, field, value))

        case Failure(ex) =>
          logStart(from, Error(s"Can't read ${info.key}: $ex"))
      }
    } else {
      logStart(from, Error(s"Can't read ${info.key}: Access denied"))
    }
  }

  def toDoc(obj: ConfigObject): BsonDocument = {
    // Concise rendering gives JSON text, which BsonDocument parses.
    BsonDocument(obj.render(ConfigRenderOptions.concise))
  }
}
