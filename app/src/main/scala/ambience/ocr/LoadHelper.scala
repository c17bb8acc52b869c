/*
 * Loads the OCR state for a workflow field and returns it, with the form field values, as one JSON
 * response. handleLoadOCRState first cleans the collection, then reads the form values and any
 * stored document. When no document is stored, it builds the state from the workflow instance
 * through a chain of JSON transforms and stores it. fieldCroppedInfo and augmentSelectionImageId
 * feed that chain; the latter fills each field's cropped image id from the uploads' page lists
 * through augmentImageId.
 */
package ambience
package ocr

import ambience.ocr.db.{DB, WorkflowDB}
import cats.data.EitherT
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Add, JsonPath}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import ocr.Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import ocr.Util._
import monix.eval.Task
import ocr.host.OCRHostContext

object LoadHelper extends LoggingHelper2 {

  final case class LoadResponse(fvMap: Map[String, String], state: Json)

  def handleLoadOCRState(cxt: OCRHostContext, info: OCRInfo): Task[GravityResponse] = {
    import DPIHelper.{log => _, _}
    import DB.{log => _, _}
    import I18NContentHelper.{log => _, _}
    import StoreImageHelper.{log => _, _}

    // A Left from cleanCollection ends the request here with a bad request, so nothing is loaded.
    cleanCollection(cxt, info).flatMap {
      case Left(msg) => BadRequestResponseT(msg)
      case Right(_) =>
        (for {
          fv <- EitherT(cxt.host.loadFormFieldValues(cxt, info))
          docOpt <- EitherT(loadDoc(cxt, info))
          interJson <- EitherT {
            docOpt match {
              case Some(doc) =>
                log.info("OCR State found for instanceId=" + info.instanceId + " lang=" + cxt.lang)
                Task.now(docToJson(doc))
              case None =>
                log.info("OCR State not found creating for instanceId=" + info.instanceId + " lang=" + cxt.lang)
                // Build the OCR state from the workflow instance and store it
                (for {
                  _ <- EitherT.right(Task.now(()))
                  instance <- EitherT(WorkflowDB.loadWFInstance(info))
                  s1 <- EitherT(WorkflowDB.getOCRState(instance, info))
                  attachments <- EitherT(cxt.host.loadAttachments(cxt, info, instance))
                  // The cropped info passed here covers only the field named by info.field, looked
                  // up in s1.
                  s2 <- EitherT(storeUploadImages(cxt, s1, attachments, fieldCroppedInfo(ocr.FieldId(info.field), s1)))
                  s3 <- EitherT.right(Task.now(augmentSelectionImageId(s2)))
                  s4 <- EitherT.right(Task.now(I18NHelper.augmentI18N(instance, s3, cxt.lang)))
                  s5 <- EitherT.right(lookups(cxt.user, cxt.lang, instance, s4))
                  s6 <- EitherT(I18NHelper.i18nOCRDefinition(cxt.user, instance, s5))
                  s7 <- EitherT.right(I18NHelper.i18nOCRValues(s6))
                  // The state is stored after updateDPI, and the value that add returns, not s7,
                  // becomes interJson.
                  res <- EitherT(add(cxt, info, updateDPI(cxt, s7)))
                } yield res).value
            }
          }
        } yield (fv, interJson)).value.map {
          // Any Left from the steps above, whether it comes from loading or from building the
          // state, becomes a bad request carrying its message.
          case Left(msg) => BadRequestResponse(msg)
          case Right((fv, interJson)) => GravityResponse.json(LoadResponse(fv, interJson).asJson)
        }
    }
  }

  /**
   * Returns the first field whose id matches fieldId and that has both an upload id and a page
   * index; fields missing either are skipped. The image id starts empty and the selection starts
   * at its default.
   */
  def fieldCroppedInfo(fieldId: FieldId, json: Json): Option[(FieldId, CroppedInfo)] = {
    (for {
      fs <- FieldsArrLens.getOption(json).getOrElse(Vector.empty)
      id <- Lenses.FieldId.getOption(fs)
      uploadId <- CroppedInfoUploadId.getOption(fs)
      pageIdx <- CroppedInfoPageIdx.getOption(fs)
    } yield {
      id -> CroppedInfo(uploadId, ImageId(""), pageIdx, Selection(), None)
    }).find(_._1 == fieldId)
  }

  def augmentSelectionImageId(json: Json): Json = {

    // Maps each upload id to a map of page index to image id. An upload without a readable id or
    // image list is dropped, and a later duplicate upload id replaces an earlier one.
    val imageIdLookup: Map[UploadId, Map[PageIdx, ImageId]] = (for {
      us <- UploadsArrLens.getOption(json).getOrElse(Vector.empty)
      uploadId <- getUploadId(us)
      iis <- ImageInfoListLens.getOption(us).map(_.map(x => x.pageIdx -> x.id).toMap)
    } yield uploadId -> iis).toMap

    def findImageId(uploadId: UploadId, pageIdx: PageIdx): Option[ImageId] =
      imageIdLookup.get(uploadId).flatMap(_.get(pageIdx))

    def augment(f: Json): Json = (for {
      uploadId <- CroppedInfoUploadId.getOption(f)
      pageIdx <- CroppedInfoPageIdx.getOption(f)
    } yield augmentImageId(findImageId(uploadId, pageIdx).getOrElse(ImageId("")), f)).getOrElse(f)

    val fs = FieldsArrLens.getOption(json).getOrElse(Vector.empty).map(augment).toList
    FieldsArrLens.replace(fs.toVector)(json)
  }

  /**
   * Adds an imageId key under croppedImageInfo that holds the id's string value.
   */
  def augmentImageId(imageId: ImageId, json: Json): Json =
    JsonProcessor.run(Add(Some(JsonPath("croppedImageInfo")), "imageId", Json.fromString(imageId.value)))(json)
}
