/*
 * Serves the OCR module's pages and JSON endpoints. The index page is built from query parameters
 * or from a posted batch. In both cases, buildIndexMap packs the items, start index and return URL
 * into one Base64 "extras" value. The launcher route later decodes that value and substitutes it,
 * along with host settings, into the Logic template to produce JavaScript. Load, finish and cancel
 * bodies are decoded from JSON and handed to cxt.host.
 */
package ambience.ocr

import ambience.gravity.GravityHelper._
import ambience.module.RouteHelper
import ambience.module.UserDB.User
import ambience.ocr.host.DefaultOCRHostContext
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute}

object MainRoute {
  /**
   * Each ${key} is filled from the launcher map first, then from RouteHelper.lookup; batchedRetUrl
   * and batchedItems arrive already JSON-encoded, so they land in the script as literals.
   */
  val Logic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,ocr};
      |elx.parameters = ${elx-parameters};
      |elx.OCR = ${host};
      |$(document).ready(function() { new OCRFrameLoader(${batchedRetUrl}, ${batchedStartIndex}, ${batchedItems}); } );
      |""".stripMargin)
}

trait MainRoute extends LoggingHelper2 {
  this: OCRModule =>

  import MainRoute._
  import io.circe.syntax._
  import Gravity._
  import OCRModule._

  import monix.eval.Task.now

  import io.circe.generic.auto._

  /**
   * The canEdit checks in postFinish and postCancel run once, while this list is built, so a
   * context that cannot edit gets ForbiddenHandler for the life of these routes.
   */
  def mainRoute(cxt: DefaultOCRHostContext) =
    List(
      GravityRoute.path(            "index.html",         buildIndexHtml(cxt)),
      GravityRoute.path(   POST,    "index.html",         postBatch(cxt)),
      GravityRoute.pathOnly(GET,    "*/elx-launcher.js",  RouteHelper.withModUser(id) { indexLauncher(cxt, Logic) }),
      codeLoader.route,
      GravityRoute.path(   POST,    "load",               postLoad(cxt)),
      GravityRoute.path(   POST,    "finish",             postFinish(cxt)),
      GravityRoute.path(   POST,    "cancel",             postCancel(cxt)),
      GravityRoute.pathPrefix(      "upload",             UploadRoute.route(cxt).handler),
      GravityRoute.pathPrefix(      "crop",               CropRoute.route(cxt).handler),
      GravityRoute.pathPrefix(      "image",              ImageRoute.route(cxt).handler)
    )

  //this is a lazy evaluated launcher where all parameters are resolved at runtime.  It should set up the env, load the page etc.
  def indexLauncher(cxt: DefaultOCRHostContext, template: Template)(user: User): Handler =
    // The single segment must decode as OCRPageInfo; if it does not, the response is not-found and
    // echoes the raw segment.
    seg1 { extras => req =>
      OCRPageInfo.decodeBase64(extras.value) match {
        case Some(i) =>
          val extrasMap   = buildJSLauncherMap(cxt, i.batchedRetUrl, i.batchedStartIndex, i.batchedItems)
          // With orElse, a key in extrasMap shadows the same key from RouteHelper.lookup; lift
          // turns missing keys into None for substitute.
          val lookup      = extrasMap.orElse(RouteHelper.lookup(codeLoader, user, req))
          now(GravityResponse.javascript(template.substitute(lookup.lift)))
        case None    => NotFoundResponseT(s"OCR Page Info not found ${extras.value}")
      }
    }

  //this is called when the user opens the index.html page
  def buildIndexHtml(cxt: DefaultOCRHostContext): Handler = req => {
    // The for over Options yields None if any of these five parameters is absent, which leads to
    // the logged not-found below.
    val res = for {
      form      <- req.parameter("form")
      workflow  <- req.parameter("workflow")
      instance  <- req.parameter("instanceId")
      group     <- req.parameter("group")
      label     <- req.parameter("formTitle")
    } yield {
      // These three are optional and default to empty strings rather than failing the request.
      val gLabel = req.parameter("groupLabel").getOrElse("")
      val field  = req.parameter("field").getOrElse("")
      //get the retUrl parameter
      val retUrl = req.parameter("retUrl").getOrElse("")

      // A query-string request always describes one item, so the start index passed next is 0.
      val batchedItems = buildBatchedItems(form, workflow, instance, group, gLabel, label, field)
      val extras      = buildIndexMap(cxt, retUrl, 0, batchedItems)
      RouteHelper.buildIndexHtml(codeLoader, "ocr", extras, cxt.user)(req)
    }
    res.getOrElse {
      log.error(s"Url parameters missing. form, workflow, instanceId, group, formTitle")
      NotFoundResponseT()
    }
  }

  /**
   * Same page as a GET to index.html, but the items, start index and retUrl come from the JSON
   * body; a decode failure returns 400 with the decoder's message.
   */
  def postBatch(cxt: DefaultOCRHostContext): Handler = withJsonBody { json => req =>
    json.as[BatchedRequest] match {
      case Left(ex)             => BadRequestResponseT(ex.getMessage)
      case Right(batch)         =>
        val extras = buildIndexMap(cxt, batch.retUrl, batch.startIndex, batch.items)
        RouteHelper.buildIndexHtml(codeLoader, "ocr", extras, cxt.user)(req)
    }
  }

  def postLoad(cxt: DefaultOCRHostContext): Handler = withJsonBody { json => _ =>
    json.as[OCRInfo] match {
      case Left(ex)             => BadRequestResponseT(ex.getMessage)
      case Right(req)           => cxt.host.load(cxt, req)
    }
  }

  def postFinish(cxt: DefaultOCRHostContext): Handler = if (canEdit(cxt)) withJsonBody { json => _ =>
    json.as[FinishRequest] match {
      case Left(ex)             => BadRequestResponseT(ex.getMessage)
      case Right(req)           => cxt.host.finish(cxt, req)
    }
  } else ForbiddenHandler

  def postCancel(cxt: DefaultOCRHostContext): Handler = if (canEdit(cxt)) withJsonBody { json => _ =>
    json.as[CancelRequest] match {
      case Left(ex)             => BadRequestResponseT(ex.getMessage)
      case Right(req)           => cxt.host.cancel(cxt, req)
    }
  } else ForbiddenHandler

  /**
   * True if the user holds the context's own privilege or any one of three fixed OCR privileges.
   */
  def isValidGroup(cxt: DefaultOCRHostContext): Boolean =
    cxt.user.privileges.contains(cxt.privilege) ||
        cxt.user.privileges.contains("mod-ocr-upload") ||
        cxt.user.privileges.contains("mod-ocr-edit") ||
        cxt.user.privileges.contains("mod-ocr-preview")

  /**
   * Items become a JSON array string, e.g. two items give "[{…},{…}]" and none gives "[]"; retUrl
   * goes through asJson so it is quoted and escaped.
   */
  def buildJSLauncherMap(cxt: DefaultOCRHostContext, retUrl: String, startIndex: Int, batchedItems: List[OCRInfo]): Map[String, String] =
    Map(
      "title"             -> cxt.title,
      "path"              -> cxt.path,
      "dpi"               -> cxt.dpi.toString,
      "host"              -> cxt.buildSubstitution.noSpaces,  //must be host to match the ${host} key of the Logic template
      "batchedStartIndex" -> startIndex.toString,
      "batchedItems"      -> batchedItems.map(_.asJson.noSpaces).mkString("[", ",", "]"),
      "batchedRetUrl"     -> retUrl.asJson.noSpaces
    )

  /**
   * Only title and path travel in plain form; everything the launcher needs is in the single
   * Base64 "extras" string, which indexLauncher decodes again.
   */
  def buildIndexMap(cxt: DefaultOCRHostContext, retUrl: String, startIndex: Int, batchedItems: List[OCRInfo]): Map[String, String] = {
    val extras = OCRPageInfo.encodeBase64(OCRPageInfo(batchedItems, startIndex, retUrl))
    Map(
      "title"   -> cxt.title,
      "path"    -> cxt.path,
      "extras"  -> extras
    )
  }

  def buildBatchedItems(
    form:       String,
    workflow:   String,
    instanceId: String,
    group:      String,
    groupLabel: String,
    formTitle:  String,
    field:      String): List[OCRInfo] = {

    // Builds a one-element batch.
    OCRInfo(
      workflow      = workflow,
      instanceId    = instanceId,
      form          = form,
      group         = group,
      formTitle     = formTitle,
      groupLabel    = groupLabel,
      field         = field
    ) :: Nil
  }

  /**
   * Editing needs the context's edit flag and a non-preview context; either one alone is not
   * enough.
   */
  def canEdit(cxt: DefaultOCRHostContext): Boolean = cxt.canEdit && !cxt.isPreview

}
