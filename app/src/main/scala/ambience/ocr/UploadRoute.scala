/*
 * Serves two POST endpoints, "add" and "delete", which attach an uploaded file to an OCR state
 * document and detach it again. The add path turns multipart form parts into an UploadRequest,
 * saves the bytes to a BinaryStore location, stores per-page images, appends an entry to the
 * state's "uploads" array and writes the merged state back. The delete path loads the state, drops
 * the upload's entry and the cropped results that reference it, deletes stored content, and writes
 * the state back. Each path chains its steps in EitherT over Task, so the first Left message ends
 * the chain and becomes a bad-request response.
 */
package ambience
package ocr

import ambience.api.BinaryStore
import ambience.api.BinaryStore.ContentId
import ambience.gravity.GravityHelper.*
import ambience.ocr.db.{DB, WorkflowDB}
import ambience.ocr.host.OCRHostContext
import ambience.util.HttpUploadHelper
import cats.data.EitherT
import com.alvator.arch.{Elixir, LoggingHelper2, SyncDataBytes}
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove, Add as JsonAdd}
import com.alvator.gravity.Gravity.{BadRequestResponse, BadRequestResponseT, ForbiddenHandler, ForbiddenResponseT, Handler, POST}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

import scala.util.Try

object UploadRoute extends LoggingHelper2:

  object UploadRequest {
    /**
     * Yields None when either the "id" or the "file" part is missing, which postUpload answers
     * with a bad request.
     */
    def apply(parts: HttpUploadHelper.FormParts): Option[UploadRequest] = for {
      id   <- parts.getString("id")
      file <- parts.getFile("file")
    } yield UploadRequest(id, file.data, file.filename, file.optContentType)
  }

  final case class UploadRequest(id: String, dataBytes: SyncDataBytes, filename: String, contentType: Option[String])

  val PageBatchCount: Int = PageLoadCalculator.PageBatchCount

  def route(cxt: OCRHostContext): GravityRoute =
    GravityRoute.all(GravitySystem.fromRoutes(routes(cxt)))

  def routes(cxt: OCRHostContext): List[GravityRoute] = {
    List(GravityRoute.path(POST, "add", postUpload(cxt)), GravityRoute.path(POST, "delete", postDelete(cxt)))
  }

  /**
   * Permission is checked per request, so a refused upload gets a forbidden response before any
   * form parts are read.
   */
  def postUpload(cxt: OCRHostContext): Handler = {
    request =>
      if canUpload(cxt) then HttpUploadHelper.route { parts =>
        UploadRequest(parts) match
          case Some(ur) =>
            _ => handleUpload(cxt, ur)

          case None =>
            log.warn(s"FormParts incomplete: ${parts.toString}")
            _ => BadRequestResponseT(s"FormParts incomplete: ${parts.toString}")
      }(request)
      else ForbiddenResponseT
  }

  /**
   * Unlike postUpload, canDelete is evaluated once, when the handler is built, rather than for
   * each request.
   */
  def postDelete(cxt: OCRHostContext): Handler =
    if canDelete(cxt) then withJsonBody { json => _ =>
      json.as[DeleteUploadRequest] match
        case Left(ex)  => BadRequestResponseT(ex.getMessage)
        case Right(du) => handleDeleteUpload(cxt, du)
    }
    else ForbiddenHandler

  /**
   * The MIME type falls back to application/octet-stream, and the filename and MIME type become
   * the stored content's metadata.
   */
  def handleUpload(cxt: OCRHostContext, req: UploadRequest): Task[GravityResponse] =
    val locationId = cxt.ocrHolder.locationId
    val mimeType   = req.contentType.getOrElse("application/octet-stream")
    val metadata   = Json.obj("filename" -> Json.fromString(req.filename), "mimeType" -> Json.fromString(mimeType))

    (for {
      _         <- EitherT.right(Task.now(log.info(s"handle upload called ${req.id}, ${req.filename}")))
      // Reading the bytes may throw; the exception becomes a Left, and a null message becomes an
      // empty string.
      bytes     <- EitherT(Task.now(Try(req.dataBytes.bytes).toEither.left.map(ex => Option(ex.getMessage).getOrElse(""))))
      location  <- EitherT(Elixir.get[BinaryStore].location(locationId).map(_.toRight(s"Problem getting $locationId")))
      uploadId  <- EitherT(BinaryStoreHelper.save(location, metadata, bytes).map(_.toRight(s"Problem saving to BinaryStore $locationId")))
      state     <- EitherT(DB.loadOCRState(cxt, req.id))
      // The page count is taken before storing, so padding can fill any pages the store step did
      // not return.
      pageCount <- EitherT(Task.now(PagedImageHelper.getPageCount(req.filename, bytes)))
      piList    <- EitherT(PagedImageHelper.store(cxt, AttachmentInfo(req.filename, locationId.value, uploadId, "", 0L, 0), pageCount, PageIdx(0), Nil))
      state2    <- EitherT.right(Task.now(updateImageArray(cxt, state, uploadId, padPagesList(piList, pageCount), req)))
      // The stored document is the loaded state deep-merged with state2, so the new uploads array
      // from state2 wins.
      _         <- EitherT(DB.replace(cxt, req.id, state.deepMerge(state2)))
    } yield state2).value.map {
      case Left(msg) => BadRequestResponse(msg)
      case Right(state) =>
        log.info(s"Document '${req.filename}' with uploaded")
        GravityResponse.json(state)
    }

  // Adds empty placeholder entries for the pages that were not stored
  def padPagesList(piList: List[ImageInfo], pageCount: Int): List[ImageInfo] =
    // Example: two stored pages with a pageCount of 4 add placeholders at PageIdx 2 and 3. If the
    // list already has pageCount or more entries, the range is empty and the list is unchanged.
    if piList.size == pageCount then piList
    else
      piList ++ (piList.size until pageCount).map { idx =>
        ImageInfo(ImageId(""), PageIdx(idx), fromPDF = false)
      }

  def getAsJSON(req: UploadRequest): Either[String, Json] = {
    val mimeType = req.contentType.getOrElse("application/octet-stream")
    // Reading the bytes here is not wrapped in Try, so a failure propagates as an exception rather
    // than a Left.
    Util.docToJson(Util.buildDocument(req.filename, mimeType, req.dataBytes.bytes))
  }

  def handleDeleteUpload(cxt: OCRHostContext, req: DeleteUploadRequest): Task[GravityResponse] = {
    (for {
      _            <- EitherT.right(Task.now(log.info(s"delete upload called $req")))
      state        <- EitherT(DB.loadOCRState(cxt, req.id))
      info         <- EitherT(Task.now(getOCRInfo(state)))
      // Upload ids come from the workflow state that getOCRInfo identifies, not from the instance
      // state loaded above.
      uploadIds    <- EitherT(getUploadIds(info))
      pair         <- EitherT.right(Task.now(deleteImagesFromState(state, req)))
      location     <- EitherT(Elixir.get[BinaryStore].location(cxt.ocrHolder.locationId).map(_.toRight(s"BinaryStore location not found ${cxt.ocrHolder.locationId}")))
      tempLocation <- EitherT(Elixir.get[BinaryStore].location(cxt.ocrHolder.tempLocationId).map(_.toRight(s"BinaryStore Temp location not found ${cxt.ocrHolder.tempLocationId}")))
      _            <- {
                        EitherT.right {
                          Task.now(log.info(s"uploadIds=${uploadIds} req.uploadId=${req.uploadId}"))
                        }.flatMap { _ =>
                          // The stored upload is kept while the workflow state still lists it
                          val uId = if (uploadIds.contains(req.uploadId)) None else Some(req.uploadId.value)
                          // When uId is None, deleteAll receives an empty list for the main
                          // location.
                          EitherT[Task, String, Unit](BinaryStoreHelper.deleteAll(location, uId.toList.map(ContentId(_)))).flatMap { _ =>
                            // Image ids and cropped image ids gathered by deleteImagesFromState
                            // are removed from the temp location, not the main one.
                            EitherT[Task, String, Unit](BinaryStoreHelper.deleteAll(tempLocation, pair._1.map(ContentId(_))))
                          }
                        }
                      }
      _            <- EitherT(DB.replace(cxt, req.id, state.deepMerge(pair._2)))
    } yield pair._2).value.map {
      case Left(msg)    => BadRequestResponse(msg)
      case Right(state) => GravityResponse.json(state)
    }
  }

  def getUploadIds(ocrInfo: OCRInfo): Task[Either[String, List[UploadId]]] =
    WorkflowDB.loadOCRState(ocrInfo).map {
      case Left(msg)    => Left(msg)
      // Upload entries without a readable upload id are dropped by the flatMap, and a missing
      // array gives an empty list.
      case Right(state) => Right(Lenses.UploadsArrLens.getOption(state).getOrElse(Vector.empty).toList.flatMap(j => Lenses.getUploadId(j)))
    }

  def buildUploadJson(cxt: OCRHostContext, uploadId: String, filename: String, byteCount: Long, piList: List[ImageInfo]): Json =
    val json =
      Json.obj(
        "uuid"   -> Json.fromString(uploadId),
        "name"   -> Json.fromString(filename),
        "store"  -> Json.fromString(cxt.ocrHolder.locationId.value),
        "by"     -> Json.fromString(cxt.user.name),
        "size"   -> Json.fromLong(byteCount),
        "when"   -> Json.obj("$numberLong" -> Json.fromString(System.currentTimeMillis().toString))
      )
    augmentImageInfo(json, piList)

  def augmentImageInfo(imageJson: Json, piList: List[ImageInfo]): Json =
    // Adds an imageInfoList field holding the JSON encoding of each ImageInfo, in list order.
    JsonProcessor.run(JsonAdd(None, "imageInfoList", Json.fromValues(piList.map(_.asJson))))(imageJson)

  def updateImageArray(cxt: OCRHostContext, json: Json, uploadId: String, piList: List[ImageInfo], req: UploadRequest): Json =
    val ujson = buildUploadJson(cxt, uploadId, req.filename, req.dataBytes.length, piList)

    // Existing upload entries are kept and the new one goes at the end; a missing array counts as
    // empty.
    val arr = Lenses.UploadsArrLens.getOption(json).getOrElse(Vector.empty).appended(ujson)

    JsonProcessor.run(JsonAdd(None, "uploads", Json.fromValues(arr)))(json)

  def deleteImagesFromState(json: Json, req: DeleteUploadRequest): (List[String], Json) = {
    // Every entry whose upload id matches is removed, including duplicates.
    val filtered = Lenses.UploadsArrLens.getOption(json).getOrElse(Vector.empty).filterNot { j =>
                     Lenses.getUploadId(j).contains(req.uploadId)
                   }

    // Empty ids, such as those in padPagesList placeholders, are filtered out, so no delete is
    // attempted for them.
    val imageIds        = getImageInfoListIds(json, req.uploadId).map(_.value).filterNot(_.isEmpty)
    // All cropped image ids are collected regardless of which upload they belong to, and the list
    // is emptied below.
    val croppedImageIds = Lenses.CroppedImageIdsArrLens.getOption(json).getOrElse(Nil).map(_.value)
    val json2           = deleteCroppedInfos(Lenses.UploadsArrLens.replace(filtered)(json), req.uploadId)
    val json3           = Lenses.CroppedImageIdsArrLens.replace(Nil)(json2)
    (imageIds ::: croppedImageIds, json3)
  }

  def getImageInfoListIds(json: Json, uploadId: UploadId): List[ImageId] =
    // Only the first upload entry with a matching id supplies image ids; no match gives an empty
    // list.
    Lenses.UploadsArrLens.getOption(json).getOrElse(Vector.empty).find { j =>
      Lenses.getUploadId(j).contains(uploadId)
    }.map(s => Lenses.ImageInfoListLens.getOption(s)).map { l => l.getOrElse(Nil).map(ii => ii.id) }.getOrElse(Nil)

  def deleteCroppedInfos(json: Json, uploadId: UploadId): Json =
    val arr = Lenses.FieldsArrLens.getOption(json).getOrElse(Vector.empty)
    val updated = arr.map { f =>
      Lenses.CroppedInfoLens.getOption(f) match
        // Only fields whose cropped info names this upload lose their result and croppedImageInfo;
        // all other fields pass through unchanged.
        case Some(cri) if cri.uploadId == uploadId =>
          log.info(s"Deleting result and croppedImageInfo from field=${Lenses.FieldId.getOption(f).getOrElse(FieldId(""))}")
          removeCropInfo(f)

        case _ =>
          f
    }
    Lenses.FieldsArrLens.replace(updated)(json)

  def removeCropInfo(field: Json): Json =
    val remove = List(Remove(JsonPath("result")), Remove(JsonPath("croppedImageInfo")))
    JsonProcessor.run(remove, field)

  def getOCRInfo(state: Json): Either[String, OCRInfo] =
    for {
      // All three values are required, and the first one missing, checked in this order, supplies
      // the error message.
      id      <- Lenses._ID.getOption(state).toRight("_id not found")
      wId     <- Lenses.WorkflowID.getOption(state).toRight("workflowId not found")
      group   <- Lenses.Group.getOption(state).toRight("group not found")
    } yield OCRInfo(workflow = wId, instanceId = id, group = group)

  /**
   * Preview mode refuses uploads even when the context grants upload rights; canDelete applies the
   * same rule using edit rights.
   */
  def canUpload(cxt: OCRHostContext): Boolean = cxt.canUpload && !cxt.isPreview

  def canDelete(cxt: OCRHostContext): Boolean = cxt.canEdit && !cxt.isPreview

end UploadRoute
