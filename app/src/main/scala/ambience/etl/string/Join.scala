/*
 * Defines an ETL step that joins several record fields into one string field. The editor panel is
 * filled from the step's JSON, and saving decodes the form results back into that JSON as an Info.
 * Both build and the panel read the same Info shape. build turns a decode failure into a
 * BuildError and otherwise uses run as the flow.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.etl.serverui.PanelItem
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStepType, ETLStep}
import ambience.etl.Builder.Context
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object Join extends PanelBuilder, LoggingHelper2:
  case class Info(fields: List[String] = Nil, separator: String = "", output: String = "")

  val stepType: ETLStepType = ETLStepType("string.Join")

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // If the JSON is missing or fails to decode, the panel shows empty defaults instead of
    // failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field     = PanelItem.textList("fields", "Fields", info.fields)
    val separator = PanelItem.text(    "separator", "Separator", info.separator)
    val output    = PanelItem.text(    "output", "Output", info.output)

    Task(Panel(List(field, separator, output)))

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json)
      : Task[Either[String, ETLStep]] = Task:
    // A decode failure returns circe's message as Left, and the step is left unsaved.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  // Writes the listed fields, joined by the separator, into the output field; without an output the records pass unchanged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    import info.*

    if output.nonEmpty then from.map: doc =>
      val joined = BsonString:
        // Example: fields a and b, separator "-", a holding "x" and b absent gives "x-".
        fields.map(getString(doc, _)).mkString(separator)
      BsonETL.put(doc, output, joined)
    else from

  /**
   * An absent field yields "", so it still adds an empty slot to the join.
   */
  def getString(doc: ETLRecord, field: String): String =
    BsonETL.get(doc, field)
           .map(BsonUtils.asString)
           .getOrElse("")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info))
