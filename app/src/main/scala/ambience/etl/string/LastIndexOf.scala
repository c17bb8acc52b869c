/*
 * Defines an ETL step that writes, for each record, the last position of a substring within a
 * string field. The step's settings travel as JSON decoded into Info. buildPanel shows them as
 * editable fields, savePanel turns the edited results back into step JSON, and build decodes that
 * JSON and hands it to run to form the record flow.
 */
package ambience.etl.string

import ambience.bson.BsonETL.put
import ambience.etl.*
import ambience.etl.Util.safeFieldName
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object LastIndexOf extends PanelBuilder, LoggingHelper2:
  val stepType = ETLStepType("string.LastIndexOf")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val json = step.json
    // If the stored JSON does not decode, an empty Info is used so the panel still opens with
    // blank fields.
    val info = json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val value = PanelItem.text("value", "Value", info.value)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, value, output)))
  end buildPanel

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure is returned as its error message; success replaces the step's JSON with the
    // re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Stores the last index of `value` within `field` in `output`, or back into `field` when `output` is not usable
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    import StringCategory.*

    val outField = safeFieldName(info.output).getOrElse(info.field)
    // Uses Java's lastIndexOf, so a field "a.b.c" with value "." stores 3, and an absent value
    // stores -1.
    from.mapEval(getString(info.field, (doc, str) => Task.now(put(doc, outField, BsonInt32(str.lastIndexOf(info.value))))))
  end run

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError via error(step).
    step.json.as[Info].bimap(error(step), run(cxt))
  end build

  case class Info(field: String = "", output: String = "", value: String = "")

end LastIndexOf
