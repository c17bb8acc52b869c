/*
 * Serves the POST endpoints that crop a region of a stored page image, run OCR on that crop, save
 * a user-corrected value, and clear a field's crop. Each handler first checks the edit privilege
 * and the preview flag, then decodes the JSON body. It then runs an EitherT chain that loads the
 * OCR state, crops the image through BinaryStore and ETLRunner, records the new image id, runs
 * OCRHelper and writes the state back with DB.replace. Any Left message becomes a bad-request
 * response. On success the updated state or the OCR response is returned as compact JSON.
 */
package ambience
package ocr

import ambience.api.{BinaryStore => BST}
import ambience.api.I18NAPI._
import ambience.gravity.GravityHelper.withJsonBody
import ambience.ocr.ETLRunner.cropImage
import ambience.ocr.Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}
import ambience.ocr.crop.OCRHelper
import ambience.ocr.db.DB
import ambience.ocr.host.OCRHostContext
import ambience.ocr.validation.FieldValidationHolder
import cats.data.EitherT
import com.alvator.coredata.JsonProcessor._
import com.alvator.arch.Elixir.get
import java.util.Locale
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.I18N.getAcceptLanguage
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import org.bson._

object CropRoute extends LoggingHelper2 {

  /**
   * Combines the list from routes into one route that the host can mount.
   */
  def route(cxt: OCRHostContext): GravityRoute = GravityRoute.all(
    GravitySystem.fromRoutes(routes(cxt))
  )

  def routes(cxt: OCRHostContext): List[GravityRoute] = List(
    GravityRoute.path(Gravity.POST)("ocr")(postOCR(cxt)),
    GravityRoute.path(Gravity.POST)("delete")(postDelete(cxt)),
    GravityRoute.path(Gravity.POST)("save")(postSave(cxt)),
    GravityRoute.path(Gravity.POST)("update")(StatusHelper.postUpdate(cxt))
  )

  /**
   * A failed canCrop returns Forbidden before the body is read. A body that does not decode as
   * CropRequest returns bad request with the decoder's message. The locale is built from the
   * Accept-Language header.
   */
  def postOCR(cxt: OCRHostContext): Gravity.Handler = { req =>
    if (canCrop(cxt)) withJsonBody { json => _ =>
      json.as[CropRequest] match {
        case Left(ex) => Gravity.BadRequestResponseT(ex.getMessage)
        case Right(cr) =>
          val language: String = getAcceptLanguage(req)
          handleCrop(cxt, Util.getLocale(Some(language)), cr)
      }
    }.apply(req) else Gravity.ForbiddenResponseT()
  }

  def postDelete(cxt: OCRHostContext): Gravity.Handler = { req =>
    if (canCrop(cxt)) withJsonBody { json => _ =>
      json.as[DeleteCropRequest] match {
        case Left(ex) => Gravity.BadRequestResponseT(ex.getMessage)
        case Right(dc) => handleDeleteCrop(cxt, dc)
      }
    }.apply(req) else Gravity.ForbiddenResponseT()
  }

  def postSave(cxt: OCRHostContext): Gravity.Handler = { req =>
    if (canCrop(cxt)) withJsonBody { json => _ =>
      json.as[SaveOCRCorrectValueRequest] match {
        case Left(ex) => Gravity.BadRequestResponseT(ex.getMessage)
        case Right(cr) =>
          val language: String = getAcceptLanguage(req)
          handleOCRCorrectValue(cxt, Util.getLocale(Some(language)), cr)
      }
    }.apply(req) else Gravity.ForbiddenResponseT()
  }

  /**
   * The new crop image id is written to the DB before OCR runs, so a later OCR failure still
   * leaves that id stored. The field's result is not changed here; the OCR result is only returned
   * in the response.
   */
  def handleCrop(cxt: OCRHostContext, locale: Locale, req: CropRequest): Task[GravityResponse] = {
    val i18nContentLangOpt: Option[I18NLanguage] = req.i18nContentLangOpt.map(I18NLanguage(_))
    (req.croppedInfoOpt match {
      case Some(info) =>
        (for {
          _ <- EitherT.right(Task.now(log.debug("handle crop called " + req)))
          state1 <- EitherT(DB.loadOCRState(cxt, req.id))
          cropPair <- EitherT(doCrop(cxt, info))
          state2 <- EitherT(Task.now[Either[String, Json]](addToCropImageIdArray(cropPair._1, state1)))
          _ <- EitherT(DB.replace(cxt, req.id, state2))
          fh <- EitherT(Task.now[Either[String, FieldValidationHolder]]{
            getFieldValidationHolder(state2, req.fieldId).toRight("Field Holder not found")
          })
          ocrResult <- EitherT(OCRHelper.run(cxt.user, cxt, req.fieldId, locale, state2, info, fh, cropPair._2, i18nContentLangOpt))
          res <- EitherT.right[String](Task.now(OCRResponse(req.id, req.fieldId, info, cropPair._1, ocrResult).asJson))
        } yield res).value
      // A request with no crop info is rejected without reading the DB or BinaryStore.
      case None => Task.now[Either[String, Json]](Left("handleCrop No croppedInfoOpt found"))
    }) map {
      case Left(msg) => Gravity.BadRequestResponse(msg)
      case Right(res) => GravityResponse.json(res.noSpaces)
    }
  }

  /**
   * Passing None to updateFieldArray strips the result and croppedImageInfo from the matching
   * field and adds nothing back. The cropped image id list and other fields are left as they were.
   */
  def handleDeleteCrop(cxt: OCRHostContext, req: DeleteCropRequest): Task[GravityResponse] =
    (for {
      _ <- EitherT.right(Task.now[Unit](log.debug("handle delete crop called " + req)))
      state1 <- EitherT(DB.loadOCRState(cxt, req.id))
      state2 <- EitherT.right(Task.now[Json](updateFieldArray(state1, req.fieldId, None)))
      _ <- EitherT(DB.replace(cxt, req.id, state2))
    } yield state2).value map {
      case Left(msg) => Gravity.BadRequestResponse(msg)
      case Right(res) => GravityResponse.json(res.noSpaces)
    }

  /**
    * 1. loads db
    * 2. crop new image
    * 3. add the new cropped image id to the state
    * 4. save OCR result and croppedImageInfo in db
    */
  def handleOCRCorrectValue(cxt: OCRHostContext, locale: Locale, req: SaveOCRCorrectValueRequest): Task[GravityResponse] = {
    val i18nContentLangOpt: Option[I18NLanguage] = req.i18nContentLangOpt.map(I18NLanguage(_))
    (for {
      _ <- EitherT.right(Task.now(log.debug("handle ocr correct value called " + req)))
      state1 <- EitherT(DB.loadOCRState(cxt, req.id))
      cropPair <- EitherT(doCrop(cxt, req.croppedInfo))
      // The field holder and OCR run use state1, before the new image id is added.
      fh <- EitherT(Task.now[Either[String, FieldValidationHolder]] {
        getFieldValidationHolder(state1, req.fieldId).toRight("Field Holder not found")
      })
      ocrResult <- EitherT(OCRHelper.run(cxt.user, cxt, req.fieldId, locale, state1, req.croppedInfo, fh, cropPair._2, i18nContentLangOpt))
      state2 <- EitherT(Task.now(addToCropImageIdArray(cropPair._1, state1)))
      i18nKeyOpt <- EitherT.right(getI18nKey(locale, req, fh, ocrResult, state2))
      state3 <- EitherT.right(Task.now(updateFieldResult(req, ocrResult, i18nKeyOpt, state2)))
      _ <- EitherT(DB.replace(cxt, req.id, state3))
    } yield state3).value map {
      case Left(msg) => Gravity.BadRequestResponse(msg)
      case Right(res) => GravityResponse.json(res.noSpaces)
    }
  }

  def getI18nKey(
    locale: Locale, req: SaveOCRCorrectValueRequest, fh: FieldValidationHolder, ocrResult: OCRResult, state: Json
  ): Task[Option[String]] = {
    val holder = I18NContentHolder(state)
    val lang: Option[I18NLanguage] = I18NContentHelper.getLanguage(
      locale, holder, fh.locale, req.i18nContentLangOpt.map(I18NLanguage(_))
    )
    // A key is looked up only when the holder has a category and a language can be resolved.
    // Otherwise the result is None.
    holder.category zip lang match {
      case Some((cat, l)) =>
        // The OCR value is preferred; the user's correct value is used only when OCR produced
        // none.
        I18NHelper.findI18nKey(Language(l.value), Category(cat.value), ocrResult.ocrValueOpt getOrElse req.correctValue)
      case None => Task.none
    }
  }

  def updateFieldResult(
    req: SaveOCRCorrectValueRequest, ocrResult: OCRResult, i18nKeyOpt: Option[String], state: Json
  ): Json = {
    // Keeps the OCR output but attaches the user's correct value, the found key and the status,
    // then replaces the field's crop info and result.
    val res: OCRResult = ocrResult.copy(
      correctValueOpt = Some(req.correctValue),
      i18nKeyOpt = i18nKeyOpt,
      userAction = buildUserAction(req)
    )
    updateFieldArray(state, req.fieldId, Some((req.croppedInfo, res)))
  }

  /**
   * A request status whose value is "approved" gives Some({"status":"approved"}). No status gives
   * None.
   */
  def buildUserAction(req: SaveOCRCorrectValueRequest): Option[Json] = req.status.map(_.value).map(j => Json.obj(
    "status" -> Json.fromString(j)
  ))

  /**
   * Reads the source bytes from the temp location and wraps them in a BSON document so cropImage
   * can take them. It pulls "bytes" out of the cropped document and saves them as a PNG in the
   * same location. The bytes are returned with the new id so OCR does not need to fetch them
   * again.
   */
  def doCrop(cxt: OCRHostContext, info: CroppedInfo): Task[Either[String, (ImageId, Array[Byte])]] = {

    val locationId = cxt.ocrHolder.tempLocationId
    val metadata = Json.obj("filename" -> Json.fromString("croppedImage"), "mimeType" -> Json.fromString("image/png"))
    (for {
      bytes <- EitherT(BinaryStoreHelper.getBytes(locationId, BST.ContentId(info.imageId.value)).map {
        case Some(bs) => Right(bs)
        case None => Left(s"No image found in BinaryStore id=${info.imageId}")
      })
      imageJson <- EitherT(Task.now(Util.docToJson(Util.buildDocument("", "image/png", bytes))))
      croppedDoc <- EitherT(cropImage(ETLRunner.Context("dummy-id", cxt.user, imageJson), info.selection))
      croppedBytes <- EitherT(Task.now(croppedDoc.get[BsonBinary]("bytes").map(_.getData).toRight("bytes field not found")))
      location <- EitherT(get[BST].location(locationId).map(_.toRight(s"Problem getting $locationId")))
      cropImageId <- EitherT(BinaryStoreHelper.save(location, metadata, croppedBytes).map(_.toRight(s"Problem saving to BinaryStore $locationId")))
    } yield (ImageId(cropImageId), croppedBytes)).value
  }

  def updateFieldArray(
    json: Json,
    fieldId: FieldId,
    res: Option[(CroppedInfo, OCRResult)],
    lens: monocle.Optional[Json, Vector[Json]] = Lenses.FieldsArrLens
  ): Json = {
    // A missing fields array maps over nothing, and Optional.replace then leaves the JSON
    // unchanged.
    val arr = lens.getOption(json).getOrElse(Vector.empty)
    val updated = arr map { f =>
      // Every entry whose id matches is rewritten, including duplicates; all other entries pass
      // through as they are.
      if (Lenses.FieldId.getOption(f).contains(fieldId)) {
        log.debug(s"Updating field=$fieldId")
        augmentCropInfo(f, res)
      }
      else f
    }
    lens.replace(updated)(json)
  }

  def augmentCropInfo(field: Json, res: Option[(CroppedInfo, OCRResult)]): Json = {
    // With None, only the two removals run.
    val add = res map { case (info, ocrResult) => List(
      Add(None, "croppedImageInfo", info.asJson),
      Add(None, "result", ocrResult.asJson)
    )} getOrElse Nil

    // Removing before adding makes a new result replace the old one rather than merge with it.
    val as = List (
      Remove(JsonPath("result")),
      Remove(JsonPath("croppedImageInfo"))
    ) ++ add

    run(as, field)
  }

  /**
   * Prepends the id, so the newest crop comes first. Ids are not de-duplicated, and the result is
   * always Right.
   */
  def addToCropImageIdArray(imageId: ImageId, json: Json): Either[String, Json] = {
    val arr: List[ImageId] = CroppedImageIdsArrLens.getOption(json).getOrElse(Nil)
    Right(CroppedImageIdsArrLens.replace(imageId :: arr)(json))
  }

  def canCrop(cxt: OCRHostContext): Boolean =
    // Both conditions are needed: the user must hold the "mod-ocr-edit" privilege, and preview
    // sessions are always refused.
    cxt.user.privileges.contains("mod-ocr-edit") && !cxt.isPreview

  def getFieldValidationHolder(ocrState: Json, fieldId: FieldId): Option[FieldValidationHolder] =
    // Returns the first field with the matching id, or None when the fields array is absent or has
    // no match.
    FieldsArrLens.getOption(ocrState).getOrElse(Vector.empty).find(j => Lenses.FieldId.getOption(j).contains(fieldId)).map(FieldValidationHolder(_))

}
