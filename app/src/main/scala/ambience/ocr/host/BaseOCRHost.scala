/*
 * Implements the shared OCR host behaviour: load is delegated to a helper, while finish and cancel
 * chain EitherT steps over Task so that the first Left ends the sequence and becomes a bad-request
 * response. Finishing reads the workflow instance and the saved OCR session state, copies field
 * results into the instance JSON and updates its uploads. It then writes the state back, updates
 * attachments, deletes resources and emits a workflow event. Several steps call back into
 * cxt.host, so subclasses supply the upload, attachment and resource handling.
 */
package ambience
package ocr
package host

import ambience.api.Workflow
import ambience.api.Workflow.{Event, EventName, FailureResult, WorkflowId, WorkflowInstanceId}
import ambience.module.UserDB.User
import ambience.ocr.LoadHelper.handleLoadOCRState
import ambience.ocr.Lenses.{FieldsArrLens, ID, UploadsArrLens, UploadsListLens}
import ambience.ocr.db.{DB, WorkflowDB}
import cats.data.EitherT
import com.alvator.arch.Elixir
import com.alvator.coredata.JsonProcessor.{Add, Field, JsonPath, Remove, run => runAtomics}
import com.alvator.gravity.Gravity.{BadRequestResponse, OkResponse}
import com.alvator.gravity.GravityResponse
import com.alvator.json.JsonLens
import com.alvator.json.JsonLens.root
import io.circe.Json
import io.circe.Json.fromString
import monix.eval.Task

abstract class BaseOCRHost extends OCRHost {

  /**
   * Reads a JSON object as a long timestamp; toAttachmentInfo uses it for upload dates.
   */
  lazy val date        = root.obj andThen JsonLens.DateTimeLongExtractor

  /**
   * Resolved from the Elixir registry on first use rather than at construction.
   */
  lazy val workflowAPI: Workflow = Elixir.get[Workflow]

  override def load(cxt: OCRHostContext, info: OCRInfo): Task[GravityResponse] =
    handleLoadOCRState(cxt, info)

  override def finish(cxt: OCRHostContext, req: FinishRequest): Task[GravityResponse] =
    doFinish(cxt, req).map {
      case Left(msg) => BadRequestResponse(msg)
      case Right(_)  => OkResponse()
    }

  /**
   * Loads the instance state first, then the session state, and passes both to deleteResources
   * with isBeforeFinish false; a Left from any step becomes BadRequestResponse.
   */
  override def cancel(cxt: OCRHostContext, req: CancelRequest): Task[GravityResponse] = {
    log.info(s"handle cancel called $req")
    val op = for {
      _        ← EitherT.right[String](Task.now(()))
      instance ← EitherT(WorkflowDB.loadOCRState(req.ocrInfo))
      state ← EitherT(DB.loadOCRState(cxt, req.id))
      _        ← EitherT(cxt.host.deleteResources(cxt, req.ocrInfo, req.id, instance, state, isBeforeFinish = false))
    } yield ()
    op.value.map {
      case Left(msg) => BadRequestResponse(msg)
      case Right(_)  => OkResponse()
    }
  }

  override def loadFormFieldValues(cxt: OCRHostContext, info: OCRInfo): Task[Either[String, Map[String, String]]] =
    WorkflowDB.loadFormFieldValues(info)

  /**
   * The steps run in order, and the event at the end is sent only if the state write, attachment
   * update and resource deletion have all returned Right.
   */
  def doFinish(cxt: OCRHostContext, req: FinishRequest): Task[Either[String, Unit]] = {
    val ocrInfo = req.ocrInfo
    log.info(s"handle finish called $req")
    val op = for {
      _             ← EitherT.right[String](Task.now(()))
      info          ← EitherT(WorkflowDB.getWFInstanceInfo(ocrInfo.workflow, ocrInfo.instanceId))
      state         ← EitherT(DB.loadOCRState(cxt, req.id))
      // The correct values come from the session state and are stored alongside the instance state
      // in updateOCRState.
      cvList        ← EitherT.right[String](Task.now(I18NHelper.collectCorrectValues(state)))
      instanceState ← EitherT(WorkflowDB.loadOCRState(ocrInfo))
      _    = log.debug(s"cvList:$cvList instanceState $instanceState")
      _    ← EitherT.right[String](Task.now(()))
      instanceState2 ← EitherT.right[String](Task.now(updateInstanceFieldsArr(instanceState, state)))
      _  = log.debug(s"instanceState2 $instanceState2")
      _  ← EitherT.right[String](Task.now(()))
      instanceState3 ← EitherT(cxt.host.updateOCRUploadsArray(cxt, ocrInfo, instanceState2, state))
      _  = log.debug(s"instanceState3 $instanceState3")
      _  ← EitherT.right[String](Task.now(()))
      // A missing status becomes an empty string, and addStatus writes it only for user actions.
      _  ← EitherT(WorkflowDB.updateOCRState(cxt.user, info, ocrInfo, addStatus(cxt, instanceState3, req.status.getOrElse("")), cvList))
      _  ← EitherT(cxt.host.updateWFIAttachments(cxt, info, ocrInfo, instanceState3, state))
      _  ← EitherT(cxt.host.deleteResources(cxt, req.ocrInfo, req.id, instanceState3, state, isBeforeFinish = true))
      _  ← EitherT(sendWorkflowEvent(cxt.user, ocrInfo))
    } yield ()
    op.value
  }

  def sendWorkflowEvent(user: User, ocrInfo: OCRInfo): Task[Either[String, Unit]] =
    workflowAPI.sendEvent(user,
                          WorkflowId(ocrInfo.workflow),
                          WorkflowInstanceId(ocrInfo.instanceId),
                          Event(EventName("elxOCRSaved"), Json.obj("group" -> fromString(ocrInfo.group)))).map {
      // The failure is read as a FailureResult, and only its message is kept.
      case Left(msg) => Left(msg.asInstanceOf[FailureResult].msg)
      case Right(_)  => Right(())
    }

  def addStatus(cxt: OCRHostContext, json: Json, status: String): Json =
    // Removing and then adding replaces any existing status key with the new string.
    if (cxt.userAction) runAtomics(Remove(JsonPath("status")) :: Add(None, "status", fromString(status)) :: Nil, json)
    else json

  /**
   * Copies only croppedImageInfo and result from each session field into the instance field with
   * the same ID. For example, instance {id:"a",label:"X"} and session
   * {id:"a",result:{...},other:1} give {id:"a",label:"X",result:{...}}, with result.croppedImageId
   * then stripped. Instance fields without an ID or without a match are left as they were.
   */
  def updateInstanceFieldsArr(instanceState: Json, state: Json): Json = {
    val keepKeys = "croppedImageInfo" :: "result" :: Nil
    // When IDs repeat, toMap keeps the last session field.
    val idJsonMap: Map[String, Json] = (FieldsArrLens.getOption(state) getOrElse Vector.empty flatMap {
      json ⇒ for {
        id  ← ID.getOption(json)
        obj ← json.asObject.map(_.filterKeys(keepKeys.contains))
      } yield id → obj.toJson
    }).toMap
    def mergeJSON(j: Json): Json =
      ID.getOption(j) flatMap {
        // deepMerge gives the session values priority over the instance values on conflicting
        // keys.
        id ⇒ idJsonMap.get(id) map (j deepMerge _)
      } getOrElse j
    val stateFieldsArr = (FieldsArrLens.getOption(instanceState) map (_ map mergeJSON map unaugmentField) getOrElse Vector.empty)
    FieldsArrLens.replace(stateFieldsArr)(instanceState)
  }

  def getUploads(state: Json): Option[Vector[Json]] = UploadsArrLens.getOption(state) map (_ map unaugmentUpload)

  def getUploadsAsAttachments(state: Json): Option[List[AttachmentInfo]] = UploadsListLens.getOption(state)

  /**
   * Yields None when uploads do not decode as UploadInfo; a missing upload date becomes 0, and
   * byteCount is narrowed with toInt.
   */
  def toAttachmentInfo(user: User, group: String, json: Json): Option[Vector[AttachmentInfo]] = {
    import io.circe.generic.auto._
    val lens = root.uploads.as[List[UploadInfo]]
    val size = 4
    lens getOption json map (_.map(it ⇒ AttachmentInfo(it.filename, "default-large", it.id, user.name, date.getOption(it.uploadDate).getOrElse(0L),
                                                        it.byteCount.toInt)).toVector)
  }

  /**
   * Drops imageInfoList from an upload before it is returned by getUploads.
   */
  def unaugmentUpload(state: Json): Json = runAtomics(Remove(JsonPath("imageInfoList")))(state)

  /**
   * Strips croppedImageInfo.imageId and result.croppedImageId from a merged field.
   */
  def unaugmentField(state: Json): Json =
    runAtomics(
      Remove(JsonPath(Some(JsonPath("croppedImageInfo")), Field("imageId"))) ::
        Remove(JsonPath(Some(JsonPath("result")), Field("croppedImageId"))) :: Nil, state)

}
