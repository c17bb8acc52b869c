/*
 * Turns each incoming record into an attachment entry and passes the record on. Workflow id,
 * instance id, filename, byte size and content id are read from the record and handed to
 * ETLUtil.addToAttachments. On success the record gains the chosen store and the attachment time.
 * A settings panel offers the store locations as choices, and saving decodes its answers back into
 * the step's JSON.
 */
package ambience
package ocr
package etl

import api.BinaryStore
import ambience.etl._, serverui._

import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString}
import panel._

object AddToAttachments extends PanelBuilder with LoggingHelper2 {
	val stepType = ETLStepType("ocr.AddToAttachments")

	final case class Info(store: String = "", field: String = "attachments")

	override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

	override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
		// Missing or unreadable settings fall back to defaults: an empty store and the field
		// "attachments".
		val info = step.json.as[Info].toOption.getOrElse(Info())
		Elixir.get[BinaryStore].locations.toListL map { list =>
			val choices: List[Panel.SelectChoice] =
				// Each location's value serves as both the label and the JSON value of its choice.
				list.map(location => Panel.SelectChoice(location.value, Json.fromString(location.value)))
			Panel(List(
				PanelItem.select("store", "Binary Store", Json.fromString(info.store), choices),
				PanelItem.text("field", "Field", info.field)))
		}
	}

	def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
		Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

	// Each record needs workflowId, instanceId, filename, bytes and contentId to be attached
	def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
		from flatMap { doc =>
			val res =
				for {
					wfId <- doc.get[BsonString]("workflowId").map(_.getValue)
					instanceId <- doc.get[BsonString]("instanceId").map(_.getValue)
					filename   <- doc.get[BsonString]("filename").map(_.getValue)
					// Only the byte count is taken from the data.
					size       <- doc.get[BsonBinary]("bytes").map(_.getData.size)
					contentId  <- doc.get[BsonString]("contentId").map(_.getValue) }
				yield (wfId, instanceId, AttachmentInfo(
					filename, info.store, contentId, cxt.user.name, System.currentTimeMillis, size))
			val task =
				res match {
					case Some((wfId, instanceId, attach)) =>
						cxt.logger.infoT(cxt.position,
							s"Adding attachment filename=${attach.name}, store=${info.store}, contentId=${attach.uuid}") flatMap { _ =>
						ETLUtil.addToAttachments(info.field, wfId, instanceId, attach) flatMap {
								case Left(msg) => ETLUtil.errorT(cxt, msg)
								case Right(_)  => Task.now(ETLRecord(doc
										.updated("store", info.store)
										.updated("when", attach.when)))
							}
						}
					// If any field is missing or of another type, the record yields an error
					// instead of an attachment.
					case None => ETLUtil.errorT(cxt, "problem extracting field information for adding to attachments")
				}
			Observable.fromTask(task)
		}

	def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
		// Unlike the panel, undecodable settings fail the build here rather than using defaults.
		step.json.as[Info].bimap(error(step, _), info => run(cxt, info))
}
