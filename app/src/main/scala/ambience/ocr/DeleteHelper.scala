/*
 * Deletes the binary content and database record behind an OCR job, with every step returning a
 * Task of Either whose Left carries an error message. The store locations come from the host
 * context, and the image ids and upload ids come from lenses over the JSON state. The steps are
 * chained through EitherT, so the first Left stops the rest. The DB.delete call runs last, so the
 * record is removed only after the binary deletions succeed.
 */
package ambience
package ocr

import ambience.api._
import ambience.api.BinaryStore.{ContentId, Location}
import ambience.ocr.db.DB
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.Elixir._
import com.alvator.arch.LoggingHelper2
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task

import scala.language.postfixOps

object DeleteHelper extends LoggingHelper2 {
  import ocr.Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}

  def deleteResources(cxt: host.OCRHostContext,
                      info: OCRInfo,
                      id: String,
                      state: Json,
                      isBeforeFinish: Boolean = false
  ): Task[Either[String, Unit]] = (for {
    // With isBeforeFinish false this yields None, and deleteUploads then works from the state's
    // upload ids alone.
    uploadIds <- EitherT(getUploadIds(info, isBeforeFinish))
    location <- EitherT(get[BinaryStore] location cxt.ocrHolder.locationId map {
      _ toRight s"BinaryStore location not found ${cxt.ocrHolder.locationId}"
    })
    tempLocation <- EitherT(get[BinaryStore] location cxt.ocrHolder.tempLocationId map {
      _ toRight s"BinaryStore tempLocation not found ${cxt.ocrHolder.tempLocationId}"
    })
    // Images are removed from the temp location and uploads from the main location.
    _ <- EitherT(deleteImages(tempLocation, state))
    _ <- EitherT(deleteUploads(location, info, state, uploadIds))
    _ <- EitherT(DB.delete(cxt, id))
  } yield ()).value

  /**
   * A call with four arguments resolves to this overload, because Scala prefers an alternative
   * that needs no default arguments. This overload deletes only the images, and deletes them from
   * the main location.
   */
  def deleteResources(cxt: host.OCRHostContext, info: OCRInfo, id: String, state: Json): Task[Either[String, Unit]] = (for {
    location <- EitherT(get[BinaryStore] location cxt.ocrHolder.locationId map {
      _ toRight s"BinaryStore location not found ${cxt.ocrHolder.locationId}"
    })
    _ <- EitherT(deleteImages(location, state))
    _ <- EitherT(DB.delete(cxt, id))
  } yield ()).value

  def getUploadIds(info: OCRInfo, idsBeforeFinish: Boolean): Task[Either[String, Option[List[UploadId]]]] =
    if (idsBeforeFinish)
      UploadRoute.getUploadIds(info) map (_ map (Some(_)))
    else
      Task now (Right(None).withLeft[String])

  def deleteImages(loc: Location, state: Json): Task[Either[String, Unit]] = {
    // image ids of every upload in the state
    val fromUploads = UploadsArrLens.getOption(state).getOrElse(Vector()) flatMap { json =>
      ImageInfoListLens.getOption(json).getOrElse(List()) map (_.id.value)
    }
    val fromCroppedImages = CroppedImageIdsArrLens.getOption(state)
      .getOrElse(List())
      .map (_ value)
    // A missing uploads array or cropped-id array counts as empty, so an empty state deletes
    // nothing.
    val ids = (fromUploads ++ fromCroppedImages).toList
    (for {
      _ <- EitherT(BinaryStoreHelper deleteAll (loc, ids map (ContentId(_))))
    } yield ()).value
  }

  def deleteUploads(loc: Location,
                    ocrInfo: OCRInfo,
                    state: Json,
                    idsBeforeFinish: Option[List[UploadId]]
  ): Task[Either[String, Unit]] = (for {
    uploadIds <- EitherT(UploadRoute getUploadIds ocrInfo)
    delUploadIds = calculateUploadIdsToDelete(uploadIds, state, idsBeforeFinish) map (_ value)
    _ <- EitherT(BinaryStoreHelper deleteAll (loc, delUploadIds map (ContentId(_))))
  } yield ()).value

  def calculateUploadIdsToDelete(ids: List[UploadId],
                                 state: Json,
                                 idsBeforeFinish: Option[List[UploadId]]
  ): List[UploadId] = {
    val stateIds = (UploadsArrLens.getOption(state) getOrElse Vector()).toList flatMap getUploadId
    idsBeforeFinish match {
      // List diff removes one match per occurrence. With bids [a,b], ids [b] and stateIds [b,c],
      // the result is [a,c], so the ids that UploadRoute still reports are kept.
      case Some(bids) => (bids diff ids) ++ (stateIds diff ids)
      case None       => stateIds diff ids
    }
  }
}
