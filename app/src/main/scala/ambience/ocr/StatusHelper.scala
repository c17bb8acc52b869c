/*
 * Handles status updates for OCR fields. The HTTP handler checks crop permission, decodes the JSON
 * body, and passes it to handleStatusUpdate. That method loads the stored OCR state, writes the
 * status into the matching field's result, saves the state back, and returns it as JSON. A load or
 * save error becomes a bad-request response.
 */
package ambience
package ocr

import ambience.gravity.GravityHelper
import ambience.ocr.db.DB
import ambience.ocr.host.OCRHostContext
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.gravity.GravityResponse.json
import com.alvator.coredata.JsonProcessor._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monocle.Optional

object StatusHelper extends LoggingHelper2 {
  def postUpdate(cxt: OCRHostContext): Gravity.Handler = req =>
    // Requests are processed only when CropRoute.canCrop allows this context; otherwise the
    // handler answers forbidden.
    if (CropRoute.canCrop(cxt)) GravityHelper.withJsonBody { json => _ =>
      json.as[StatusUpdateRequest] match {
        case Left(ex) => Gravity.BadRequestResponseT(ex.getMessage)
        case Right(su) => handleStatusUpdate(cxt, su)
      }
    }(req)
    else Gravity.ForbiddenResponseT()

  def handleStatusUpdate(cxt: OCRHostContext, req: StatusUpdateRequest): Task[GravityResponse] = {
    import req._
    log.debug("handle status called " + req)
    (for {
      _ <- EitherT.right[String](Task.now(()))
      state0 <- EitherT(DB.loadOCRState(cxt, id))
      // The status is stored as an OCRResult with empty text whose JSON is an object like
      // {"status": value}.
      state <- EitherT.right[String](Task.now(updateFieldArrayForStatus(state0, fieldId, Some(OCRResult("", None, None, None, Some(Json.obj(("status", Json.fromString(status.value))))))
      )))
      _ <- EitherT(DB.replace(cxt, id, state))
    } yield state).value.map(_.fold(Gravity.BadRequestResponse(_), res => json(res.noSpaces)))
  }

  def updateFieldArrayForStatus(json: Json,
                              fieldId: FieldId,
                              res: Option[OCRResult],
                              lens: Optional[Json, Vector[Json]] = Lenses.FieldsArrLens): Json = {
    // If the fields array is absent, nothing is updated; fields with other ids pass through
    // unchanged.
    val arr = lens.getOption(json).getOrElse(Vector.empty)
    def updateField(f: Json) =
      if (Lenses.FieldId.getOption(f).contains(fieldId)) {
        log.debug("Updating field=" + fieldId)
        augmentResult(f, res)
     } else f
    lens.replace(arr.map(updateField))(json)
  }

  def augmentResult(field: Json, res: Option[OCRResult]): Json = {
    val add = res.map(r => List(Add(None, "result", r.asJson))).getOrElse(Nil)
    // The old result is removed first, so None leaves the field with no result.
    val as0: List[Action] = List(Remove(JsonPath("result")))
    val as = as0 ++ add
    run(as, field)
  }



}
