/*
 * Defines an ETL step that attaches each record's uploaded file to a configured set of OCR groups.
 * The step's settings hold one groups string, which is edited through a panel and decoded from the
 * step's JSON by build. For each record, run reads the workflow, instance and attachment fields,
 * calls ETLUtil.addAttachmentToOCRGroup, and passes the record on once that call succeeds.
 */
package ambience.ocr.etl

import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.ocr.etl.ETLUtil.errorT
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.ocr.AttachmentInfo
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.bson.BsonInt64
import org.bson.BsonString

object AddAttachmentToOCRGroups extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("ocr.AddAttachmentToOCRGroups")

  final case class Info(groups: String = "")

  override def explain(step: ETLStep): Task[Option[String]] =
    Task.now(None)

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON shows an empty groups field instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val groups = PanelItem.text("groups", "groups", info.groups)
    Task(Panel(List(groups)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]) = {
    from.flatMap { doc =>
      // any missing field yields None
      val res = for {
        wfId <- doc.get[BsonString]("workflowId").map(_.getValue)
        instanceId <- doc.get[BsonString]("instanceId").map(_.getValue)
        filename <- doc.get[BsonString]("filename").map(_.getValue)
        // Size is taken from the length of the binary payload.
        size <- doc.get[BsonBinary]("bytes").map(_.getData.size)
        contentId <- doc.get[BsonString]("contentId").map(_.getValue)
        store <- doc.get[BsonString]("store").map(_.getValue)
        when <- doc.get[BsonInt64]("when").map(_.getValue)
      } yield (wfId, instanceId, AttachmentInfo(filename, store, contentId, cxt.user.name, when, size))

      val task = res match {
        case Some((wfId, instanceId, attachmentInfo)) =>
          for {
          _ <- cxt.logger.infoT(cxt.position, s"Adding attachment to ocr groups filename=${info.groups}")
          // "a, b" becomes List("a", "b"); an empty groups string gives List("").
          res <- ETLUtil.addAttachmentToOCRGroup(info.groups.split(",").toList.map(_.trim), wfId, instanceId, attachmentInfo)
          r <- res match {
            case Left(msg) => errorT(cxt, msg)
            // The original record flows downstream unchanged.
            case Right(_) => Task.now(ETLRecord(doc))
          }
        } yield r

        case None => errorT(cxt, "problem extracting field information for adding to ocr group uploads")
      }
      Observable.fromTask(task)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // The trailing underscore turns run's second parameter list into the Observable-to-Observable
    // flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt, info) _)
  }
}
