/*
 * Declares what an OCR host must provide: loading form field values and attachments, finishing,
 * and cancelling. The helper methods return monix Tasks with errors as Left strings. OCRHost mixes
 * in all three capability traits and adds the entry points load, finish and cancel, which return a
 * GravityResponse instead.
 */
package ambience.ocr.host

import ambience.ocr.db.WorkflowDB.WFInstanceInfo
import ambience.ocr.{AttachmentInfo, CancelRequest, FinishRequest, OCRInfo}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

/**
 * This has the same signature as OCRFinish.deleteResources, so a class mixing in both traits
 * supplies one implementation that serves both.
 */
trait OCRCancel {
  def deleteResources(cxt: OCRHostContext,
                      ocrInfo: OCRInfo,
                      id: String,
                      wfiState: Json,
                      state: Json,
                      isBeforeFinish: Boolean
                     ): Task[Either[String, Unit]]
}

trait OCRFinish {

  /**
   * On success the result is a Json value rather than Unit. It is built from the group workflow
   * state and the given state.
   */
  def updateOCRUploadsArray(cxt: OCRHostContext,
                            ocrInfo: OCRInfo,
                            groupOCRWfiState: Json,
                            state: Json): Task[Either[String, Json]]

  def updateWFIAttachments(cxt: OCRHostContext,
                           info: WFInstanceInfo,
                           ocrInfo: OCRInfo,
                           wfiState: Json,
                           state: Json): Task[Either[String, Unit]]

  def deleteResources(cxt: OCRHostContext,
                      ocrInfo: OCRInfo,
                      id: String,
                      wfiState: Json,
                      state: Json,
                      isBeforeFinish: Boolean
                     ): Task[Either[String, Unit]]
}

/**
 * Both loaders take the host context plus OCR info. loadAttachments also takes the workflow
 * instance JSON and yields a Vector of AttachmentInfo.
 */
trait OCRLoad {

  def loadFormFieldValues(cxt: OCRHostContext,
                          info: OCRInfo): Task[Either[String, Map[String, String]]]

  def loadAttachments(cxt: OCRHostContext,
                      ocrInfo: OCRInfo,
                      wfiInstance: Json,
                     ): Task[Either[String, Vector[AttachmentInfo]]]

}

/**
 * LoggingHelper2 is mixed in here, so every implementation gets the same logging helper that
 * HostConfiguration uses.
 */
trait OCRHost extends LoggingHelper2 with OCRLoad with OCRCancel with OCRFinish {

  def load(cxt: OCRHostContext, info: OCRInfo): Task[GravityResponse]

  def finish(cxt: OCRHostContext,
             req: FinishRequest): Task[GravityResponse]

  def cancel(cxt: OCRHostContext,
             req: CancelRequest): Task[GravityResponse]

}
