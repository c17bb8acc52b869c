/*
 * Loads the images for one page of an uploaded file and records them in the OCR state JSON. The
 * handler loads the state, finds the upload, reads its bytes, counts its pages, stores images,
 * merges the new image infos into that upload's list and saves the state. The first error message
 * stops the chain and becomes a bad-request response. Each upload's list holds one entry per page,
 * sorted by page index, with empty ids marking pages with no image yet.
 */
package ambience.ocr

import ambience.ocr.PagedImageHelper._
import ambience.ocr.db.DB
import ambience.ocr.host.OCRHostContext
import cats.data.EitherT
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task

object PageLoadHelper {
  import Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
  def handleImageLoad(cxt: OCRHostContext, req: ImageLoadRequest): Task[GravityResponse] = {
    (for {
      state1    <- EitherT(DB.loadOCRState(cxt, req.id))
      upload    <- EitherT(Task.now(uploadById(req.uploadId, state1).toRight(s"Upload not found id=${req.uploadId.value}")))
      bytes     <- EitherT(getBytes(upload))
      pageCount <- EitherT(Task.now(getPageCount(upload.name, bytes)))
      // Only pages that already have a real image id are passed to the store step.
      existing  <- EitherT.right[String](Task.now(getExistingPageIndices(state1, req.uploadId)))
      piList    <- EitherT(store(cxt, upload, pageCount, req.pageIdx, existing))
      state2    <- EitherT.right[String](Task.now(updateImageInfoList(state1, req.uploadId, pageCount, piList)))
      _         <- EitherT(DB.replace(cxt, req.id, state2))
    } yield state2).value.map {
      case Left(msg)  => BadRequestResponse(msg)
      case Right(res) => GravityResponse.json(res.noSpaces)
    }
  }

  def updateImageInfoList(state: Json, uploadId: UploadId, pageCount: Int, piList: List[ImageInfo]): Json = {
    val us = UploadsArrLens.getOption(state).getOrElse(Vector()).map {u =>
      if (getUploadId(u).contains(uploadId)) {
        val existing = ImageInfoListLens.getOption(u).getOrElse(List())
        // New entries come before existing ones, and empty-id placeholders are dropped here so
        // that padding rebuilds them.
        val res = (piList ++ existing).filter(_.id.value.nonEmpty) // TODO: Refactor into a merge function..
        ImageInfoListLens.replace(padPagesList(res, pageCount))(u)
      } else u
    }
    UploadsArrLens.replace(us)(state)
  }

  def getExistingPageIndices(json: Json, uploadId: UploadId): List[PageIdx] = {
    val existing = UploadsArrLens.getOption(json)
      .getOrElse(Vector())
      .find(u => getUploadId(u).contains(uploadId))
      .map(ImageInfoListLens.getOption)
      .map(_.getOrElse(List()))
      .getOrElse(List())
    existing.filter(_.id.value.nonEmpty).map(_.pageIdx)
  }

  def padPagesList(piList: List[ImageInfo], pageCount: Int): List[ImageInfo] = {
    val currentIndices = piList.map(_.pageIdx.value)
    val allIndices = (0 until pageCount).toList
    // add empty placeholder entries for pages that have no image yet
    val padding = allIndices.flatMap {i =>
      // With pageCount 3 and one entry at index 1, placeholders are added for 0 and 2 and the sort
      // gives 0, 1, 2.
      if (currentIndices.contains(i)) None else Some(ImageInfo(ImageId(""), PageIdx(i), fromPDF = false))
    }
    (piList ++ padding).sortBy(_.pageIdx.value)
  }

  def uploadById(id: UploadId, state: Json): Option[AttachmentInfo] =
    // Matches the attachment uuid against the id's value; gives None when the uploads list is
    // absent.
    UploadsListLens.getOption(state).getOrElse(List()).find(a => a.uuid == id.value)

}
