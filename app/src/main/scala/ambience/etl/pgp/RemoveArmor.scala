/*
 * An ETL step that dearmors a PGP text field of each record and stores the resulting bytes as BSON
 * binary. The panel methods decode the step's stored JSON into Info and write edited results back
 * as JSON. build decodes that same JSON and supplies run, partially applied, as the flow.
 */
package ambience.etl.pgp

import ambience.etl._
import ambience.bson.{BsonETL => B}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary

object RemoveArmor extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("pgp.RemoveArmor")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to empty fields, so the panel still opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val userField   = PanelItem.text("textField",   "Text Field",   info.textField)
    val outputField = PanelItem.text("outputField", "Output Field", info.outputField)
    Task(Panel(List(userField, outputField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    for {
      // A decode failure becomes a Left with circe's message, and the step is left unchanged.
      info <- results.as[Info].leftMap(_.message)
    } yield step.copy(json = info.asJson)
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = for {
    // Unlike the panel, undecodable JSON here fails the build, wrapped by error(step, err).
    info <- step.json.as[Info].leftMap(err => error(step, err))
  } yield run(cxt)(info) _

  // Decodes the armored text field and stores the raw bytes in the output field; records without text pass through unchanged
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty field name logs an error at stream start instead of transforming records.
    if (info.textField.isEmpty) cxt.logStart(from, Error("Missing text field"))
    else if (info.outputField.isEmpty) cxt.logStart(from, Error("Missing output field"))
    else from.map { record =>
      (for {
        text  <- PGPCategory.getString(record, info.textField)
        // Option turns a null byte array into None, so that record passes through unchanged.
        bytes <- Option(PGPCategory.sopImpl.dearmor().data(text).getBytes)
      } yield B.put(record, info.outputField, BsonBinary(bytes))).getOrElse(record)
    }

  /**
   * Empty defaults make unset fields detectable by the checks in run.
   */
  case class Info(textField: String = "", outputField: String = "")
}
