/*
 * Replaces a record field read as BSON null with a configured 64-bit integer, as an ETL step. Its
 * Info settings are edited through a two-item panel and saved back into the step's JSON. build
 * decodes them again and hands them to run, which maps each record of the stream.
 */
package ambience.etl.nullops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonNull => JBsonNull}
import org.mongodb.scala.bson.BsonInt64
import ambience.panel.Panel

object NullToLong extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.ToLong")

  case class Info(field: String = "", value: String = "0")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A step whose JSON does not decode shows the defaults: an empty field and value "0".
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.long("value", "Value", info.value)

    Task(Panel(List(field, value)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from map { doc =>
      // None leaves the record untouched; any other lookup result writes the number, so value "42"
      // stores BsonInt64(42).
      doc.get[JBsonNull](info.field) match {
        case None => doc
        case _    => BsonETL.put(doc, info.field, BsonInt64(info.value.toLong))
      }
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), info => run(info) _)
}
