/*
 * Configures a stream step that replaces nulls, driven by a JSON-encoded Info. buildPanel shows
 * its two fields for editing, savePanel decodes the submitted JSON back into the step, and build
 * decodes the step's JSON and hands it to run, which wraps the value in a BsonString for
 * NullCategory.replaceNulls.
 */
package ambience
package etl
package nullops
import cats.implicits._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/** [[ETLStep]] that replaces `null` fields in a `BsonDocument` stream with [[String]]s.
  *
  * Fields whose names match `fieldRegex` get the configured value.
  */
object NullsToString extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("null.NullsToString")

  case class Info(fieldRegex: String = ".*", value: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel opens with the default Info instead of
    // failing.
    val info  = step.json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.text("value", "Value", info.value)
    Task(Panel(List(field, value)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left holding the circe message; on success the step's JSON is
      // replaced with the re-encoded Info.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    NullCategory.replaceNulls(cxt)(info.fieldRegex, BsonString(info.value))(from)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors go through error(step); on success run(cxt) is partially applied, leaving the
    // stream function as the flow.
    step.json.as[Info].bimap(error(step), run(cxt))
}
