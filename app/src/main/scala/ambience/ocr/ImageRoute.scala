package ambience
package ocr

import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity._
import io.circe.generic.auto._
import ambience.ocr.host.DefaultOCRHostContext
import ambience.api.BinaryStore
import ambience.gravity.GravityHelper.{seg1, withJsonBody}
import ambience.ocr.BinaryStoreHelper.getContentAsHttpResponse
import ambience.ocr.PageLoadHelper.handleImageLoad

object ImageRoute {
  def route(cxt: DefaultOCRHostContext): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(cxt)))

  def routes(cxt: DefaultOCRHostContext): List[GravityRoute] =
    GravityRoute.path(Gravity.POST, "load", postImage(cxt))      ::
    GravityRoute.path(Gravity.GET, "*", getImageUUIDSeg(cxt))    ::
    Nil

  def postImage(cxt: DefaultOCRHostContext): Handler =
    withJsonBody { json => request =>
      json.as[ImageLoadRequest] match {
        // A body that does not decode as ImageLoadRequest gets a 400 carrying the decoder's
        // message, and handleImageLoad is never called.
        case Left(ex)    => Gravity.BadRequestResponseT(ex.getMessage)
        case Right(req)  =>
          handleImageLoad(cxt, req)
      }
    }

  /**
    * A GET request that contains a single path segment that matches the UUID of an existing document.
    * The raw document image content is returned as the response
    */
  def getImageUUIDSeg(cxt: DefaultOCRHostContext): Handler = req =>
    seg1 { uuid => (_: GravityRequest) =>
      // Content is looked up only under the OCR holder's temporary location, and isInline asks for
      // it to be shown rather than downloaded.
      getContentAsHttpResponse(cxt.ocrHolder.tempLocationId, BinaryStore.ContentId(uuid.value), isInline = true)
    }(req)

}
