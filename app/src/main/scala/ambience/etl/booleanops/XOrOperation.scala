/*
 * Builds an ETL step that writes true to an output field when exactly one of the listed input
 * fields is true, and false otherwise. The panel methods show and save the step's settings as an
 * Info, which build decodes to make the record flow through run. A record passes through unchanged
 * when readBooleanOp gives None for any input.
 */
package ambience.etl.booleanops

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonETL
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object XOrOperation extends PanelBuilder with LoggingHelper2 {

  override val stepType: ETLStepType = ETLStepType("boolean.XOr")

  case class Info(inputs: List[String] = List.empty, outField: String = "out")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode fall back to the Info defaults, so the panel still opens.
    val info    = step.json.as[Info].toOption.getOrElse(Info())
    val inputFs = PanelItem.textList("inputs", "Input Fields", info.inputs)
    val outF    = PanelItem.text("outField", "Output Field", info.outField)
    Task(Panel(List(inputFs, outF)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].left.map(_.message) map { info => step.copy(json = info.asJson) })


  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no inputs or an empty output name, every record passes through unchanged.
    if (info.inputs.isEmpty || info.outField.isEmpty)
      from
    else
      from.map { doc =>
        val bools: List[Option[Boolean]] = info.inputs.map(field => readBooleanOp(doc, field))

        if (bools.contains(None)) doc                // one of the input fields was not boolean - do nothing
        else {
          // This counts trues rather than taking parity: [false, true] gives true, but [true,
          // true, true] gives false.
          val exactlyOne: Boolean = bools.flatten.count(b => b) == 1
          BsonETL.put(doc, info.outField, BsonBoolean(exactlyOne))
        }
      }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError via error, and no flow is built.
    step.json.as[Info].left.map(error(step, _)).map { info => run(info) }

}
