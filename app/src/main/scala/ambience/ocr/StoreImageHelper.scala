/*
 * Stores the page images of at most one upload, chosen by an optional initial field, and writes
 * every upload back into the JSON's uploads array with its page info added. storeUploadImages
 * picks the upload index and page, builds one task per upload and sequences them. handleStore
 * fetches the bytes, counts the pages, stores them and pads the list to the page count.
 */
package ambience.ocr

import ambience.ocr.host.OCRHostContext
import cats.data.EitherT
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}

object StoreImageHelper extends LoggingHelper2 {

  def storeUploadImages(cxt: OCRHostContext, json: Json, uploads: Vector[AttachmentInfo],
      initialFieldInfoOpt: Option[(FieldId, CroppedInfo)]): Task[Either[String, Json]] = {

    // An unmatched upload id, or no initial field, falls back to upload 0, page 0. For example,
    // uuids [a, b] with a field on upload b, page 2 give (1, PageIdx(2)).
    val (fieldIdx, pageIdx) = initialFieldInfoOpt match {
      case Some((fieldId, info)) =>
          val i = uploads.indexWhere(_.uuid == info.uploadId.value)
          if (i >= 0) (i, info.pageIdx)
          else {
            log.warn(s"initial croppedInfo not found for field $fieldId, $info")
            (0, PageIdx(0))
          }
      case None =>
          (0, PageIdx(0))
    }

    // only the upload belonging to the initial field has its pages stored; the others get no page info
    val tasks = uploads.zipWithIndex.map { case (u, idx) =>
      (for {
        pageIdPairs <- EitherT(if (idx == fieldIdx) handleStore(cxt, u, pageIdx) else Task.now(Right(Nil): Either[String, List[ImageInfo]]))
        v <- EitherT.right[String](Task.now(UploadRoute.augmentImageInfo(u.asJson, pageIdPairs)))
      } yield v).value
    }.toList

    // Task.sequence keeps input order, so rs lines up with uploads. A single Left discards every
    // result, and each message is logged.
    Task.sequence(tasks).map { (res: List[Either[String, Json]]) =>
      val ls = res.collect { case Left(msg) => msg }
      val rs = res.collect { case Right(j) => j }
      if (ls.isEmpty) {
        Right(UploadsArrLens.replace(rs.toVector)(json))
      }
      else {
        ls.foreach(log.error(_))
        Left("Problem storing upload images")
      }
    }
  }

  /**
   * The for-comprehension stops at the first Left, so a failed fetch skips counting and storing.
   */
  def handleStore(cxt: OCRHostContext, upload: AttachmentInfo, pageIdx: PageIdx): Task[Either[String, List[ImageInfo]]] = (for {
    bytes     <- EitherT(PagedImageHelper.getBytes(upload))
    // The page count is computed synchronously and lifted into Task to fit the EitherT chain.
    pageCount <- EitherT(Task.now(PagedImageHelper.getPageCount(upload.name, bytes)))
    res       <- EitherT(PagedImageHelper.store(cxt, upload, pageCount, pageIdx))
  } yield PageLoadHelper.padPagesList(res, pageCount)).value
}
