/*
 * Defines an ETL step that writes each record's bytes to a chosen binary store and attaches them
 * to a workflow instance and an OCR group. buildPanel reads the saved Info from the step JSON and
 * loads the store locations and OCR groups to offer as select choices. savePanel decodes the panel
 * results back into the step JSON. build decodes Info and returns a flow that passes each record
 * through run, which chains EitherT steps and stops at the first Left.
 */
package ambience
package ocr
package etl

import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString}

object OCRGroup extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("ocr.OCRGroup")

  final case class Info(groupName: String = "", store: String = "")

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to an empty Info, so the panel still renders with
    // nothing preselected.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    for {
      locations <- Elixir.get[api.BinaryStore].locations.toListL
      groups    <- OCRDefinitionHelper.fetchGroups(cxt.user, cxt.chainSetId)
    } yield {
      val choices = locations.map(loc => Panel.SelectChoice(loc.value, Json.fromString(loc.value)))
      val groupNames = groups.map(g => Panel.SelectChoice(g.name, Json.fromString(g.name)))
      Panel(
        List(
          PanelItem.select("groupName", "Group Name", Json.fromString(info.groupName), groupNames),
          PanelItem.select("store", "Binary Store", Json.fromString(info.store), choices)
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task {
      // A decoding failure becomes a Left carrying circe's message; on success the step's JSON is
      // replaced by the re-encoded Info.
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Builder.Context) (info: Info): BsonFlow =
    // mapEval hands each element to the three-argument overload below.
    _.mapEval(run(cxt, info, _))

  // Stores the record's bytes in the binary store and attaches them to the workflow instance and the OCR group
  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {

    // Each step runs only if the previous one returned Right. A failed write therefore records no
    // attachment. If adding to the OCR group fails, the attachment already added to the instance
    // is not rolled back here.
    val result = for {
      holder    <- EitherT(Task(SignatureHolder.toRight (cxt)))
      bytes     <- BinaryStoreHelper.getBytes (doc)
      content   <- BinaryStoreHelper.buildContent (cxt, doc, bytes)
      location  <- BinaryStoreHelper.getLocation (LocationId (info.store))
      contentId <- BinaryStoreHelper.write (location, content)
      filename  <- ETLUtil.getDocValue(doc, "filename")
      attach    <- buildAttachment(cxt, filename, contentId.value, info, bytes.length)
      _         <- addAttachments (cxt, holder.workflowId, holder.instanceId, info, attach)
      _         <- addAttachmentsToOCRGroups (cxt, holder.workflowId, holder.instanceId, info, attach)
    } yield (ContentId (contentId.value), bytes)

    // On success the record gains the group, store, content id, raw bytes and a millisecond
    // timestamp. On failure the error is logged against the record, and logRecord's result becomes
    // this method's result.
    result.value.flatMap {
      case Right((contentId, bytes)) =>
        Task.now(
          doc.updated(
            "group" -> BsonString (info.groupName),
            "store" -> BsonString (info.store),
            "contentId" -> BsonString (contentId.value),
            "bytes" -> BsonBinary (bytes),
            "when" -> BsonInt64 (System.currentTimeMillis)
          )
        )
      case Left(err) =>
        cxt.logRecord(doc, com.alvator.arch.LogMessage.Error(err))
    }
  }

  def buildAttachment(cxt: Builder.Context, filename: String, contentId: String,
                      info: Info, size: Int): EitherT[Task, String, AttachmentInfo] = {
    // This step always returns Right. size is the length of the stored byte array, and the
    // timestamp is taken separately from the record's "when" field.
    EitherT(Task (Right (AttachmentInfo (
      filename,
      info.store,
      contentId,
      cxt.user.name,
      System.currentTimeMillis,
      size
    ))))
  }

  def addAttachments(cxt: Builder.Context, workflowId: String, instanceId: String,
                     info: Info, attach: AttachmentInfo): EitherT[Task, String, Unit] = EitherT {
    cxt.logger.infoT(
      cxt.position, s"Adding attachment filename=${attach.name}, " +
        s"store=${info.store}, contentId=${attach.uuid}"
    ).flatMap(_ => ETLUtil.addToAttachments("attachments", workflowId, instanceId, attach))
  }

  def addAttachmentsToOCRGroups(cxt: Builder.Context, workflowId: String, instanceId: String,
                                info: Info, attach: AttachmentInfo): EitherT[Task, String, Unit] = EitherT {
    cxt.logger.infoT(
      cxt.position, s"Adding attachment to ocr group=${info.groupName} filename=${attach.name}"
    ).flatMap(_ => ETLUtil.addAttachmentToOCRGroup(List(info.groupName), workflowId, instanceId, attach))
  }

  def build(cxt: Builder.Context, step: ETLStep) =
    // Invalid step JSON yields error(step, err) instead of a flow.
    step.json.as[Info].bimap(err => error(step, err), run(cxt))
}
