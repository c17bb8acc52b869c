/*
 * Turns an unarmored key held in a record field into its certificate, stored as a UTF-8 string in
 * another field. Info settings round-trip through the panel: buildPanel shows them, savePanel
 * writes edits back to the step JSON, and build decodes them into a flow that run maps over each
 * record.
 */
package ambience
package etl
package pgp
import ambience.bson.BsonETL

import ambience.etl.serverui.PanelItem.text
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.UTF_8
import io.circe.Json
import io.circe.generic.auto.*
import ambience.panel.Panel
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import cats.syntax.all.*
import io.circe.syntax.*

object ExtractCert extends serverui.PanelBuilder {
  import PGPCategory.{getUnarmoredBytes, sopImpl}
  import sopImpl.extractCert
  
  val stepType: ETLStepType = ETLStepType("pgp.ExtractCert")
  
  case class Info(keyField: String = "key", outputField: String = "cert")
  
  override def buildPanel(cxt: serverui.PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that fails to decode falls back to the defaults "key" and "cert" instead of
    // failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val userField = text("keyField", "Key Field", info.keyField)
    val outputField = text("outputField", "Output Field", info.outputField)
    
    Task(Panel(userField :: outputField :: Nil))
  }
  
  override def savePanel(cxt: serverui.PanelBuilder.Context,
      step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
  
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike the panel, JSON that fails to decode here becomes a BuildError.
    step.json.as[Info].bimap(error(step), info => run(cxt)(info)(_))
  
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty field name logs an error at stream start rather than transforming records.
    if (info.keyField.isEmpty) cxt.logStart(from, LogMessage.Error("Missing key field"))
    else if (info.outputField.isEmpty) cxt.logStart(from, LogMessage.Error("Missing output field"))
    else from.map { doc => (for {
        key <- getUnarmoredBytes(doc, info.keyField)
        cert <- Option(extractCert.key(key).getBytes)
      }
      yield BsonETL.put(doc, info.outputField, BsonString(new String(cert, UTF_8)))
    )
    .getOrElse(doc) }
}
