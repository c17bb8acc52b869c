/*
 * Configures and runs an ETL step that generates a PGP key for each record. Its settings are an
 * Info of three field names, kept as the step's JSON. buildPanel shows them as text items,
 * savePanel decodes the submitted JSON back into the step, and build decodes the same JSON to set
 * up run. run reads user and email strings from each record and writes the key text into the
 * output field.
 */
package ambience
package etl
package pgp

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.generic.auto._
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.gravity.Gravity._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import ambience.bson.BsonETL._

object GenerateKey extends PanelBuilder {
  case class Info(
    userField: String = "",
    emailField: String = "",
    outputField: String = "key"
  )

  val stepType: ETLStepType = ETLStepType("pgp.GenerateKey")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Absent or undecodable JSON falls back to the defaults, so a new step shows "key" as its
    // output field.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val userField = PanelItem.text("userField", "User Field", info.userField)
    val emailField = PanelItem.text("emailField", "Email Field", info.emailField)
    val outputField = PanelItem.text("outputField", "Output Field", info.outputField)
    Task(Panel(List(userField, emailField, outputField)))
  }

  override def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // Re-encoding through Info keeps only its three fields in the saved JSON.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info].bimap(
    err => error(step, err), run(cxt)
  )

  // Generates a PGP key for "user <email>" and stores it in the output field;
  // records lacking either field are passed through unchanged.
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Checks run in order, so only the first empty name is reported.
    if (info.userField.isEmpty) cxt.logStart(from, Error("Missing user field"))
    else if (info.emailField.isEmpty) cxt.logStart(from, Error("Missing email field"))
    else if (info.outputField.isEmpty) cxt.logStart(from, Error("Missing output field"))
    else from.map { doc =>
      (for {
        user <- PGPCategory.getString(doc, info.userField)
        email <- PGPCategory.getString(doc, info.emailField)
        // A null byte array becomes None, leaving the record unchanged.
        bytes <- Option(PGPCategory.sopImpl.generateKey().userId(s"$user <$email>").generate().getBytes)
      } yield put(doc, info.outputField, BsonString(new String(bytes, UTF_8)))) getOrElse doc
    }
  }
}
