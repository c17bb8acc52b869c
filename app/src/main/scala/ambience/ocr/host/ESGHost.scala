/*
 * Implements an OCR host that keeps each group's uploads in the workflow instance's elxPublic
 * JSON. Loading reads the group's ocr state and falls back to toAttachmentInfo when no uploads
 * list is found there. Saving writes the uploads array back under the key "uploads". Instance
 * attachments are merged with the uploaded ones, deduplicated by uuid, through WorkflowDB load,
 * get and update calls run in sequence. Resource deletion is handed to DeleteHelper.
 */
package ambience.ocr.host

import ambience.ocr.db.WorkflowDB
import ambience.ocr.db.WorkflowDB.WFInstanceInfo
import ambience.ocr.Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import ambience.ocr._
import cats.data.EitherT
 
import com.alvator.coredata.JsonProcessor.{ Add, run }
 
import io.circe._
import monix.eval.Task
 
import scala.util.{Right => Rt};
 
 
class ESGHost extends BaseOCRHost {

  override def loadAttachments(cxt: OCRHostContext
                          , ocrInfo: OCRInfo
                          , wfiInstance: Json): Task[Either[String, Vector[AttachmentInfo]]] = Task {
    import ocrInfo.group

    ( for {
        pub <- ElxPublic.getOption(wfiInstance).toRight("elxPublic not found")
        state <- ocrState(group)
          .getOption(pub)
          .toRight(s"ocr field for group $group not found")
      } yield {
          
        // If neither the uploads lens nor toAttachmentInfo yields a list, the result is an empty
        // vector rather than a Left.
        val atts = ( UploadsListLens.getOption(state) orElse toAttachmentInfo(cxt.user, group, state) ).getOrElse(Nil).toVector
        log.info(s"Loading ${atts.size} attachments from elxPublic.$group.ocr.uploads")
        atts
      }
    )
  }

  override def updateOCRUploadsArray(cxt: OCRHostContext
                        , ocrInfo: OCRInfo
                        , groupOCRWfiState: Json
                        , state: Json): Task[Either[String, Json]] = Task {

    // Always Right: when getUploads finds nothing, the group state is returned unchanged.
    Rt(
      getUploads(state).map { arr =>
              
        log.info(s"Saving ${arr.size} uploads to elxPublic.${ocrInfo.group}.ocr.uploads")
        run(Add(path = None, "uploads", Json.fromValues(arr)))(groupOCRWfiState)
          
      }
      .getOrElse(groupOCRWfiState)
    ).withLeft
  }

  override def updateWFIAttachments(cxt: OCRHostContext
                            , info: WFInstanceInfo
                            , ocrInfo: OCRInfo
                            , wfiState: Json
                            , state: Json): Task[Either[String, Unit]] = {

    val upAtts: List[AttachmentInfo] = UploadsListLens.getOption(state).getOrElse(Nil)
    // merge the uploaded attachments into the instance's, unique by uuid
    ( for {
        // Any Left from these three steps stops the chain and becomes the method's result.
        instance <- EitherT( WorkflowDB.loadWorkflowInstance(info) )
        atts <- EitherT( WorkflowDB.getAttachments("attachments", instance) )
        // distinctBy keeps the first element per uuid, so an existing instance attachment wins
        // over an uploaded one with the same uuid.
        _ <- EitherT( WorkflowDB.updateAttachments(info, "attachments", (atts ++ upAtts).distinctBy(_.uuid)) )
      } yield {
          
        log.info(s"Saving ${(atts ++ upAtts).distinctBy(_.uuid).size} wfi attachments to elxPublic.attachments")
        ()
      }
    ).value
  }
  
  override def deleteResources(cxt: OCRHostContext
                      , ocrInfo: OCRInfo
                      , id: String
                      , wfiInstance: Json
                      , state: Json
                      , isBeforeFinish: Boolean): Task[Either[String, Unit]] = {

    log.info( s"Deleting resources" )
    DeleteHelper.deleteResources(cxt, ocrInfo, id, state, isBeforeFinish)
  }

}
