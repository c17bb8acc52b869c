/*
 * Resolves attachment metadata for OCR from a workflow instance's JSON. If the instance links a
 * master, the master instance is loaded and its elxPublic attachments are read; otherwise the
 * instance's own elxPublic attachments are used. In the chosen group object, every array-valued
 * field is concatenated and each element is decoded to AttachmentInfo, with undecodable entries
 * logged and dropped. The upload-array and attachment-saving hooks return their input or Unit
 * without changes, and deletion goes to DeleteHelper.
 */
package ambience
package ocr
package host

import cats.data.EitherT
import io.circe.{Json, JsonObject}
import io.circe.generic.auto.*
import com.alvator.json.JsonLens.*
import db.WorkflowDB.*
import monix.eval.Task

class SPHost extends BaseOCRHost {
  // Attachments are taken from the master instance when one is linked
  override def loadAttachments(cxt: OCRHostContext, ocrInfo: OCRInfo, wfiInstance: Json): Task[Either[String, Vector[AttachmentInfo]]] =
    // A present master id takes the master path, which reads elxPublic.masterWFId from this
    // instance before loading the master.
    masterIdField(wfiInstance) match {
      case Some(mId) =>
        log.info(s"elxPublic.master found=true")
        loadAttachmentsFromMaster(wfiInstance, mId, ocrInfo)
      case _ =>
        log.info(s"elxPublic.master found=false")
        loadAttachments(wfiInstance, ocrInfo)
    }

  /**
   * Task.now runs the body when this method is called, not when the Task is run.
   */
  def loadAttachments(json: Json, info: OCRInfo): Task[Either[String, Vector[AttachmentInfo]]] = Task.now {
    log.info(json.spaces2)

    for {
      pub      <- Lenses.ElxPublic.getOption(json).toRight("elxPublic not found")
      groupObj <- attachments(info.group).getOption(pub).toRight(s"elxPublic.attachments.${info.group} not found")
      atts     <- mergeArrays(groupObj, info)
    } yield {
      log.info(s"Loading ${atts.size} attachments from master elxPublic.attachments.${info.group}")

      // Failed decodes are dropped, so the Right can hold fewer entries than atts, even none.
      atts.flatMap(_.as[AttachmentInfo] match {
        case Left(msg) =>
          log.error(s"Error loading attachment=$msg")
          None

        case Right(attr) => Some(attr)
      })
    }
  }

  /**
   * Each step is lifted into EitherT, so the first Left ends the chain and becomes the result.
   */
  def loadAttachmentsFromMaster(json: Json, masterId: String, info: OCRInfo): Task[Either[String, Vector[AttachmentInfo]]] = (for {
    pub          <- EitherT.apply(Task.now(Lenses.ElxPublic.getOption(json).toRight("elxPublic not found")))
    mwfId        <- EitherT.apply(Task.now(Lenses.MasterWFId.getOption(pub).toRight("elxPublic.masterWFId not found")))
    // The copy points the lookup at the master workflow and instance but keeps the same group.
    mInfo        <- EitherT.apply(Task.now(Right(info.copy(workflow = mwfId, instanceId = masterId)).withLeft[String]))
    masterInst   <- EitherT.apply(loadWFInstance(mInfo))
    masterPub    <- EitherT.apply(Task.now(Lenses.ElxPublic.getOption(masterInst).toRight("master elxPublic not found")))
    groupObj     <- EitherT.apply(Task.now(attachments(mInfo.group).getOption(masterPub).toRight(s"master elxPublic.attachments.${mInfo.group} not found")))
    atts         <- EitherT.apply(Task.now(mergeArrays(groupObj, mInfo)))
  } yield {
      log.info(s"Loading ${atts.size} attachments from master elxPublic.attachments")

      atts.flatMap(_.as[AttachmentInfo] match {
        case Left(msg) =>
          log.error(s"Error loading attachment=$msg")
          None

        case Right(attr) => Some(attr)
      })
  }).value

  /**
   * Example: {"a":[x,y],"b":"z","c":[w]} gives Vector(x,y,w). With no array fields it gives Left,
   * but {"a":[]} gives Right with an empty Vector.
   */
  def mergeArrays(groupObj: JsonObject, ocrInfo: OCRInfo): Either[String, Vector[Json]] = {
    val arrays = groupObj.values
      .flatMap(_.asArray)

    if (arrays.isEmpty) Left(s"No fields with arrays found at elxPublic.attachments.${ocrInfo.group}")
    else Right(arrays.flatten.toVector)
  }

  override def updateOCRUploadsArray(cxt: OCRHostContext, ocrInfo: OCRInfo, groupOCRWfiState: Json, state: Json): Task[Either[String, Json]] =
    Task(Right(groupOCRWfiState).withLeft[String])

  /**
   * getOption is None when attachments.<group> is missing or is not a JSON object.
   */
  def attachments(group: String) = root.attachments.selectDynamic(group).obj

  override def updateWFIAttachments(
      cxt: OCRHostContext,
      info: WFInstanceInfo,
      ocrInfo: OCRInfo,
      wfiState: Json,
      state: Json
  ): Task[Either[String, Unit]] = Task {
    log.info("Not saving wfi attachments")
    Right(()).withLeft[String]
  }

  override def deleteResources(cxt: OCRHostContext, ocrInfo: OCRInfo, id: String, wfiInstance: Json, state: Json, isBeforeFinish: Boolean): Task[Either[String, Unit]] = {
    log.info(s"Deleting resources")
    DeleteHelper.deleteResources(cxt, ocrInfo, id, state)
  }

  def masterIdField(json: Json): Option[String] = Lenses.Master.getOption(json)
}
