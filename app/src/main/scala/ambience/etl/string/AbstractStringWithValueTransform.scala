/*
 * Base for ETL steps that rewrite a named string field using its current text and a configured
 * value, via the abstract transform. Step JSON is merged over empty defaults and decoded into
 * Info. build turns Info into a record flow, buildPanel shows two text inputs, and savePanel
 * stores edited results as the step's JSON.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.etl._
import ambience.etl.string.StringCategory.getString
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

abstract class AbstractStringWithValueTransform extends PanelBuilder
                                                   with LoggingHelper2 {

  case class Info(field: String = "", value: String = "")
  /**
   * Step JSON is merged over this, so keys absent from the step take these empty defaults.
   */
  val InfoJson: Json = Info().asJson

  def transform (fieldValue: String, value: String): String
  val valueLabel: String

  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError. On success, run with context and info applied is the
    // flow awaiting the record stream.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel (cxt: PanelBuilder.Context,
                  step: ETLStep): Task[Panel] = {
    val json = AbstractStringWithValueTransform.this.InfoJson.deepMerge(step.json)
    // Unlike build, a decode failure falls back to empty fields so the panel still opens.
    val info: Info = json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    val value = text("value", valueLabel, info.value)

    Task {
      Panel(List(field, value))
    }
  }

  def savePanel (cxt: PanelBuilder.Context,
                 step: ETLStep,
                 results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Decode errors come back as their message. Otherwise the step's JSON is replaced by the
      // re-encoded Info.
      results.as[Info].bimap(
        err =>
          err.message,
        info =>
          step.copy(json = info.asJson)
      )
    }

  def run (cxt: Builder.Context)
          (info: Info)
          (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The callback receives the record and the field's string, and writes transform(s, info.value)
    // back under the same field.
    from.mapEval(doc =>
      getString(cxt, info.field)((d, s) =>
        Task.now(BsonETL.put(d, info.field, BsonString(transform(s, info.value)))), doc))
}
