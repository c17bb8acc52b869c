/*
 * Implements the OCR host steps for workflow instances, with most steps branching on whether the
 * group state holds external attachments. Loading reads elxPublic, then the group's ocr field, and
 * picks attachments from external attachments, the uploads list or the ocr state itself. With
 * external attachments, uploads from the state go to WorkflowDB's external-attachments and the ocr
 * uploads array is left alone. Without them, uploads are added to that array instead. Deletion
 * drops the isBeforeFinish flag in the external case, and form field values come straight from
 * WorkflowDB.
 */
package ambience.ocr.host

import ambience.ocr.db.WorkflowDB
import ambience.ocr.db.WorkflowDB.WFInstanceInfo
import ambience.ocr.{AttachmentInfo, DeleteHelper, Lenses, OCRInfo}
import com.alvator.coredata.JsonProcessor
import io.circe.Json
import monix.eval.Task

class DefaultHost extends BaseOCRHost {

  override def loadAttachments(cxt: OCRHostContext,
                               ocrInfo: OCRInfo,
                               wfiInstance: Json): Task[Either[String, Vector[AttachmentInfo]]] = Task {
    // The first missing step ends the chain with its own Left message, either no elxPublic or no
    // ocr field for the group.
    for {
      pub      <- Lenses.ElxPublic.getOption(wfiInstance).toRight("elxPublic not found")
      ocrState <- Lenses.ocrState(ocrInfo.group).getOption(pub).toRight(s"ocr field for group ${ocrInfo.group} not found")
    } yield
      doLoadAttachments(cxt, ocrInfo.group, ocrState)
  }

  override def updateOCRUploadsArray(cxt: OCRHostContext,
                                     ocrInfo: OCRInfo,
                                     groupOCRWfiState: Json,
                                     state: Json): Task[Either[String, Json]] = Task {
    // With external attachments the group state comes back unchanged. Otherwise the state's
    // uploads are added under "uploads", and a state without uploads also leaves the group state
    // as is; this method never returns Left.
    if (hasExternalAttachments(groupOCRWfiState)) Right(groupOCRWfiState).withLeft[String] else
    Right(
      getUploads(state)
        .map { arr =>
          log.info(s"Saving ${arr.size} uploads to elxPublic.${ocrInfo.group}.ocr.uploads")
          JsonProcessor.run(JsonProcessor.Add(None, "uploads", Json.fromValues(arr)))(groupOCRWfiState)
        }
        .getOrElse(groupOCRWfiState)
    ).withLeft[String]
  }

  override def updateWFIAttachments(cxt: OCRHostContext,
                                    info: WFInstanceInfo,
                                    ocrInfo: OCRInfo,
                                    wfiState: Json,
                                    state: Json): Task[Either[String, Unit]] =
    // Only the external-attachments case writes, and a state without uploads saves an empty list;
    // otherwise nothing is written and Right(()) is returned.
    if (hasExternalAttachments(wfiState)) {
      val atts = getUploadsAsAttachments(state).getOrElse(Nil)
      log.info(s"Saving ${atts.size} wfi attachments to elxPublic.${ocrInfo.group}.external-attachments")
      WorkflowDB.saveToExternalAttachments(info, ocrInfo.group, getUploadsAsAttachments(state).getOrElse(Nil))
    } else {
      log.info(s"Not saving wfi attachments to elxPublic.${ocrInfo.group}.external-attachments")
      Task(Right(()).withLeft[String])
    }

  override def deleteResources(cxt: OCRHostContext,
                               ocrInfo: OCRInfo,
                               id: String,
                               wfiState: Json,
                               state: Json,
                               isBeforeFinish: Boolean): Task[Either[String, Unit]] =
    // Only the branch without external attachments passes isBeforeFinish on to DeleteHelper.
    if (hasExternalAttachments(wfiState)) {
      log.info(s"Deleting resources for elxPublic.${ocrInfo.group}.external-attachments found")
      DeleteHelper.deleteResources(cxt, ocrInfo, id, state)
    } else {
      log.info(s"Deleting resources")
      DeleteHelper.deleteResources(cxt, ocrInfo, id, state, isBeforeFinish)
    }

  override def loadFormFieldValues(cxt: OCRHostContext,
                                   info: OCRInfo): Task[Either[String, Map[String, String]]] = WorkflowDB.loadFormFieldValues(info)

  /**
   * Example: a json holding both external attachments and an uploads list yields the external
   * ones. With neither, the result comes from toAttachmentInfo on the json.
   */
  def doLoadAttachments(cxt: OCRHostContext, group: String, json: Json): Vector[AttachmentInfo] = {
    val external = Lenses.ExternalAttachments.getOption(json)
    val uploads = Lenses.UploadsListLens.getOption(json).map(_.toVector)
    val fromState = toAttachmentInfo(cxt.user, group, json)

    if (external.nonEmpty)
      log.info(s"Loading ${external.getOrElse(Vector.empty).size} attachments from elxPublic.$group.external-attachments")
    else
      log.info(s"Loading ${uploads.orElse(fromState).getOrElse(Vector.empty).size} attachments from elxPublic.$group.ocr.uploads")

    // External attachments take precedence, then the uploads list, then the OCR state itself
    external.orElse(uploads.orElse(fromState)) getOrElse Vector.empty
  }

  /**
   * The update and delete methods above use this test to pick their branch.
   */
  def hasExternalAttachments(wfiInstance: Json): Boolean = Lenses.ExternalAttachments.getOption(wfiInstance).isDefined
}
