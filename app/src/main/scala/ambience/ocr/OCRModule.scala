/*
 * Exposes OCR as a web module whose routes are chosen per host. A request's host segment selects a
 * factory from a map built from the enabled host configurations. The factory builds a context for
 * the current user, which gets an "ocr" or "ocr-preview" path prefix before mainRoute turns it
 * into a routing system. The preview route is registered separately as an extra route.
 */
package ambience.ocr

import java.io.File

import scala.concurrent.ExecutionContext

import ambience.gravity.GravityHelper.seg1
import ambience.module.ExtraRouteSupplier.ExtraRoute
import ambience.module.Module
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module._
import ambience.ocr.host.OCRHostLoader.Context
import ambience.ocr.host._
import com.alvator.arch.Elixir._
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler, NotFoundResponseT, Segment}
import com.alvator.gravity.GravitySystem
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, I18N}

class OCRModule(val projectConfig: ProjectConfig,
                val mongoDB: MongoDB
               ) extends Module with ExtraRouteSupplier with PrivilegeSupplier with LoggingHelper2 with MainRoute {self =>

  override val id  = "ocr"
  override val name = "OCR"
  override val url = ""

  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  import HostConfiguration._
  import OCRHostLoader._

  /**
   * Keeps only hosts whose enabled flag is true; being lazy, it is evaluated on first use.
   */
  lazy val hostList: List[HostJsonHolder] = hosts.filter(_.enabled == true)
  /**
   * Keyed by host name; an unknown host gives a not-found response in withHostContext.
   */
  lazy val hostFactoryMap: Map[String, Context => DefaultOCRHostContext] = loadMap(hostList)

  override lazy val route: Handler = ocrRoute

  lazy val ocrRoute: Handler = seg1(withHostContext(_, isPreview = false))
  lazy val ocrPreviewRoute: Handler = seg1(withHostContext(_, isPreview = true))

  /**
   * Checks the global enabled flag, then the host factory, then the module user, in that order.
   * For example, host "abc" on the preview route gets the path "ocr-preview/" followed by the
   * context's own path.
   */
  def withHostContext(host: Segment, isPreview: Boolean): Handler = {
    import RouteHelper._

    req =>
      if (HostConfiguration.enabled) {

        val path = if (isPreview) "ocr-preview" else "ocr"

        hostFactoryMap.get(host.value) match {
          case Some(factory) =>
            withModUser(self.id) { user =>
              // Passes the user and the request's Accept-Language into the host context.
              val cxt = factory(Context(user, I18N.getAcceptLanguage(req)))
              GravitySystem.fromRoutes(mainRoute(cxt.copy(path = path + "/" + cxt.path, isPreview = isPreview)))
            } apply req

          case None =>
            NotFoundResponseT(s"host factory not found ${host.value}")
        }
      }
      else
        BadRequestResponseT(s"OCR Module not enabled. Ensure Tesseract is installed and ambience.ocr.enabled = true")
  }

  override def requiredPrivileges: List[Privilege] = List(
    Privilege(s"mod-ocr-upload", "Allowed to upload"),
    Privilege(s"mod-ocr-edit", "Allowed to edit"),
    Privilege(s"mod-ocr-preview", "Allowed to preview")
  )

  /**
   * The "ocr-preview" segment matches the path prefix given to preview contexts.
   */
  override lazy val extraRoutes: List[ExtraRoute] = List(ExtraRoute(Segment("ocr-preview"), ocrPreviewRoute))
}

object OCRModule {
  /**
   * Serves the client script from the project's web root directory.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript: String = "js/elx-ocr-client-fastopt.js"
    override def WebRootDir: File = get[ProjectConfig].WebRootDir
  }
  lazy val codeLoader: DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions)
}
