/*
 * Adds an ETL step that writes the length of a string field into another field as a 32-bit
 * integer. buildPanel and savePanel move the step's settings between its stored JSON and an
 * editing panel. build decodes those same settings and returns a flow that passes every record
 * through run.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.etl.{Builder as B, Util as U}
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object Count extends PanelBuilder with LoggingHelper2 {
  /**
   * Both fields default to empty, so a step whose JSON doesn't decode still opens a blank panel
   * through Info().
   */
  case class Info(field: String = "", output: String = "")

  val stepType: ETLStepType = ETLStepType("string.Count")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, output)))
  }

  /**
   * Any decode error becomes a Left holding circe's message, and the step is left unchanged.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    for {
      info <- results.as[Info].left.map(_.message)
    } yield step.copy(json = info.asJson)
  }

  def run(cxt: B.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // falls back to overwriting the input field when no usable output name is given
    val outField: String = U.safeFieldName(info.output).getOrElse(info.field)
    // mapEval runs one record's Task at a time, so records keep their order.
    from.mapEval(run(cxt, info, outField))
  }

  // stores the length of the field's string value in outField
  def run(cxt: B.Context, info: Info, outField: String): ETLRecord => Task[ETLRecord] = { doc =>
    StringCategory.getString(cxt, info.field) { (doc, value) =>
      // The length counts UTF-16 code units, so "abc" stores 3.
      Task.now(BsonETL.put(doc, outField, BsonInt32(value.length)))
    } (doc)
  }

  def build(cxt: B.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    for {
      // A settings decode failure stops the build here, before any flow exists.
      info <- step.json.as[Info].left.map(error(step, _))
    } yield run(cxt)(info)
  }
}
