/*
 * Defines an ETL step that hands a record stream to NullCategory.replaceNulls with a field regex
 * and a 64-bit integer. Its settings live in the step's JSON as Info: buildPanel reads them for
 * editing, savePanel writes them back, and build decodes them for run.
 */
package ambience.etl.nullops

import ambience.etl.*, Builder.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.*
import cats.implicits.*
import com.alvator.arch.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64

object NullsToLong extends PanelBuilder with LoggingHelper2:
  import io.circe.generic.auto.*
  import io.circe.syntax.*
  import io.circe.*

  val stepType = ETLStepType("null.NullsToLong")

  case class Info(
    val fieldRegex: String    = ".*",
    val value: String       = "0"
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // If the JSON does not decode, defaults ".*" and "0" are shown rather than an error, unlike
    // build.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.long("value", "Value", info.value)

    Task(Panel(field :: value :: Nil))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json)
  : Task[Either[String, ETLStep]] = Task:
    results
      .as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord])
  : Observable[ETLRecord] =
    NullCategory
      .replaceNulls(cxt, info.fieldRegex, BsonInt64(info.value.toLong), from)

  def build(cxt: Context, step: ETLStep)
  : Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step).
    for info <- step.json.as[Info].bimap(error(step), identity) yield
      (from: Observable[ETLRecord]) => run(cxt)(info)(from)
end NullsToLong
