/*
 * Defines an ETL step that sets a Boolean field on each record from one of its string fields, with
 * subclasses supplying `valueLabel` and `transform`. `buildPanel` shows the step's settings as
 * three text items, and `savePanel` stores the edited values back as the step's JSON. `build`
 * decodes those settings into `Info` and returns `run` as the record flow.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, Util}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

abstract class AbstractStringToBoolean
    extends PanelBuilder with LoggingHelper2 {

  case class Info(field: String = "",
                  value: String = "",
                  output: String = "")

  /**
   * Defaults sit under the step's JSON in each merge, so missing keys decode as empty strings;
   * {"field":"name"} gives Info("name", "", "").
   */
  val InfoJson = {
    val info: Info = Info()
    info.asJson
  }

  val valueLabel: String

  def transform(info: Info, fieldValue: String): Boolean

  override def buildPanel(
      cxt: PanelBuilder.Context,
      step: ETLStep
  ): Task[Panel] = {
    val json = InfoJson deepMerge step.json
    // A decode failure yields an empty form instead of an error.
    val info = json.as[Info].toOption getOrElse Info()

    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.text("value", valueLabel, info.value)
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field, value, output)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes a `Left` with its message; on success, the step's JSON is
      // replaced by the re-encoded `Info`.
      results
        .as[Info]
        .bimap(
          err => err.message,
          info =>
            step.copy(json = info.asJson)
        )
    }

  // Records pass through unchanged when the output name is not a safe field name
  def run(cxt: Builder.Context)(info: Info)(
      from: Observable[ETLRecord]): Observable[ETLRecord] =
    Util.safeFieldName(info.output) match {
      case Some(output) =>
        from mapEval { doc =>
          StringCategory.getString(
            cxt,
            info.field
          )((doc, is) => Task(BsonETL.put(doc, output, BsonBoolean(transform(info, is)))), doc)
        }
      case None => from
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson deepMerge step.json

    // `run(cxt)(info) _` leaves the record stream as the flow's only open parameter.
    json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt)(info) _
      )
  }
}
