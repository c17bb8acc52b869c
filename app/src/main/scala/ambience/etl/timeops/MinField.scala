/*
 * Provides a pipeline step that writes the minimum of two time fields into an output field, along
 * with its settings panel. build decodes the step JSON into Info and wires it into run, and the
 * panel methods read and write that same Info.
 */
package ambience.etl.timeops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Warn
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object MinField extends PanelBuilder {
  /**
   * A decoding failure becomes a BuildError through error(step); on success run is partially
   * applied, so the flow still waits for its input stream.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(error(step), info => run(cxt)(info))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or unparseable JSON falls back to Info(), so the panel opens with blank fields.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.text("field1", "Time Field 1", info.field1)
    val field2 = PanelItem.text("field2", "Time Field 2", info.field2)
    val destination = PanelItem.text("destField", "Output Field",
                                     info.destField)

    Task(Panel(List(field1, field2, destination)))
  }

  // Records lacking either time field pass through unchanged
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With a blank destination nothing is mapped; the stream goes to logStart with a warning.
    if (info.destField.isEmpty) cxt.logStart(from, Warn("Blank destination field name"))
    else
      from.map { doc =>
        val vals = for {
          field1 <- TimeUtil.fromDoc(doc, info.field1)
          field2 <- TimeUtil.fromDoc(doc, info.field2)
        } yield TimeUtil.toBson(Min.min(field1, field2))

        // The original record is kept when either time lookup yields nothing.
        vals.fold(doc)(value => BsonETL.put(doc, info.destField, value))
      }

  case class Info(field1: String = "", field2: String = "",
                  destField: String = "")

  val stepType: ETLStepType = ETLStepType("time.MinField")

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // Decode errors become their message; otherwise the step JSON is replaced by the re-encoded
    // Info, which holds only its three fields.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
}
