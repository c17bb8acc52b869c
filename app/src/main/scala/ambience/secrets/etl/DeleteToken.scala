/*
 * Runs as an ETL step that deletes, for each record, the stored token whose _id equals the string
 * in a configured field, then strips that field from the record. The panel methods read and write
 * the field name as the step's json, and build decodes that json into Info before wiring run into
 * the flow. Records flow through run in stream order.
 */
package ambience.secrets.etl

import ambience.bson.BsonETL
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import ambience.secrets.etl.SecretsCategory.tokenCltnT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexFilter
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object DeleteToken extends PanelBuilder {
	val stepType: ETLStepType = ETLStepType("secrets.DeleteToken")

	final case class Info(tokenField: String = "token")

	override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
		// Missing or malformed config falls back to Info(), so the panel still opens with "token"
		// prefilled.
		val info = step.json.as[Info].toOption.getOrElse(Info())
		val tokenField = PanelItem.text("tokenField", "Token Field", info.tokenField)
		Task { Panel(tokenField :: Nil) }
	}

	override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
		// A decode failure yields circe's message on the Left; on success the step's json is
		// replaced by the re-encoded Info.
		Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

	override def explain(step: ETLStep): Task[Option[String]] = Task {
		step.json.as[Info].toOption.map(info =>
			s"Delete token defined in field <pre>${ info.tokenField }</pre>."
		)
	}

	override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
		for {
			// Unlike the panel, build rejects undecodable config instead of defaulting.
			info <- step.json.as[Info].leftMap(error(step, _))
		} yield run(cxt)(info) _

	def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
		// Checked once for the whole stream, not per record.
		if (info.tokenField.isEmpty) cxt.logStart(from, LogMessage.Error("Empty Token Field"))
		else {
			def run(doc: ETLRecord): Task[ETLRecord] = BsonETL.get(doc, info.tokenField) match {
				// Only a string value triggers deletion; a missing or non-string field takes the
				// logging branch.
				case Some(token: BsonString) => for {
					cltn <- tokenCltnT
					_ <- cltn.deleteOneT(CodexFilter.Eq("_id", token))
				} yield doc - info.tokenField
				case _ => cxt.logRecord(doc, LogMessage.Info(s"No token in field ${ info.tokenField }"))
			}
			// mapEval finishes one record's deletion before starting the next.
			from.mapEval(run)
		}
}
