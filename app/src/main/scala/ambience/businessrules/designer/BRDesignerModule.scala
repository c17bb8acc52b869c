/*
 * Serves a business-rules designer web module over HTTP through a route table, wrapping every
 * route except the code loader's in withModUser so each handler receives the resolved user. The
 * index page and launcher script take a rule id from the first path segment, reduce it to letters,
 * digits and hyphens, and insert it into the HTML or the JSLogic template. Other GET routes return
 * stored rules or chain names as JSON. Saving merges the posted JSON over a default BusinessRules
 * encoding, decodes it and hands it to SaveLogic, answering OK or bad request.
 */
package ambience
package businessrules
package designer

import java.io.File

import ambience.businessrules.model._
import com.alvator.arch.param._
import monix.eval.Task
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe._
import io.circe.syntax._

import ambience.businessrules.management.BRManager
import ambience.gravity.GravityHelper
import ambience.module.RouteHelper.withModUser
import ambience.module._
import ambience.module.UserDB.User

class BRDesignerModule(projectConfig: ProjectConfig)
  extends Module
    with LoggingHelper2 {
  val id = "business-rules-designer"
  val name = "Business Rules Designer"
  val url = ""

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-business-rules-client-fastopt.js"

    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Each ${...} placeholder is filled by substitute from the lookup built in buildLauncher, so
   * brId here receives the filtered id.
   */
  val JSLogic = Template(
    """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,business-rules};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new DesignerJSLauncher("${brId}"); } );
                           |""".stripMargin)

  lazy val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = List(
    GravityRoute.path(Gravity.GET, "*/index.html") {
      withModUser(id)(user => buildIndexHtml(user))
    },
    GravityRoute.pathOnly(Gravity.GET, "*/elx-launcher.js") {
      withModUser(id)(user => buildLauncher(user))
    },
    GravityRoute.path(Gravity.GET, "data/*") {
      withModUser(id)(user => getDataSeg(user))
    },
    GravityRoute.path(Gravity.GET, "chains/*") {
      withModUser(id)(user => getChains(user))
    },
    GravityRoute.path(Gravity.POST, "save") {
      withModUser(id)(user => save(user))
    },
    codeLoader.route
  )

  def buildIndexHtml(user: User): Gravity.Handler =
    GravityHelper.seg1 { brId =>
      val extras = Map("brId" -> safeId(brId.value))
      RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
    }

  def buildLauncher(user: User): Gravity.Handler =
    GravityHelper.seg1 { brId =>
      request =>
        val extras = Map("brId" -> safeId(brId.value))
        // orElse tries extras first, so the filtered brId wins over any brId key
        // RouteHelper.lookup might supply; lift turns the combined partial function into a
        // key-to-Option lookup for substitute.
        val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
        Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
    }

  def getDataSeg(user: User): Gravity.Handler =
    GravityHelper.seg1 { brId =>
      _ => loadBusinessRules(user, brId.value)
    }

  def getChains(user: User): Gravity.Handler =
    GravityHelper.seg1 { brId =>
      _ =>
        LoadChainNames(user, brId.value)
          .map(list => GravityResponse.json(list.asJson))
    }

  /**
   * A None from BRManager becomes a not-found response instead of an empty JSON body.
   */
  def loadBusinessRules(user: User, brId: String): Task[GravityResponse] =
    BRManager
      .get(user, brId)
      .map {
        case Some(json) => GravityResponse.json(json)
        case None => Gravity.NotFoundResponse
      }

  /**
   * A Left message is wrapped as an error object and a Right passes through unchanged, so both
   * become JSON; for example, Left("bad") is sent as {"error":"bad"}.
   */
  def eitherJsonResponse(either: Either[String, Json]): GravityResponse =
    GravityResponse.json(either.left.map(s => Json.obj("error" -> Json.fromString(s))).merge)

  def eitherTResponse[T](either: Either[String, T])(implicit enc: Encoder[T]): GravityResponse =
    eitherJsonResponse(either.map(_.asJson))

  def optTResponse[T](optT: Option[T])(implicit enc: Encoder[T]): GravityResponse =
    optT match {
      case Some(t) => GravityResponse.json(t.asJson)
      case None => Gravity.NotFoundResponse
    }

  def save(user: User): Gravity.Handler =
    GravityHelper.withJsonBody { json =>
      _ =>
        // Fields in the posted body override those in Pure, so a body that omits fields still
        // decodes, taking the missing values from a default BusinessRules.
        Pure.deepMerge(json).as[BusinessRules] match {
          case Right(br) =>
            SaveLogic.apply(user, br).map {
              case Right(_) =>
                Gravity.OkResponse
              case Left(err) =>
                log.error(s"Can't save: $err")
                Gravity.BadRequestResponse
            }
          case Left(ex) =>
            log.error(s"Can't decode business rules: $ex")
            Gravity.BadRequestResponseT
        }
    }

  /**
   * Lazy, so the default-encoded rules are built once on first save and reused as the merge base.
   */
  lazy val Pure = BusinessRules().asJson

  /**
   * Drops every other character, so "ab/../c 1" becomes "abc1", keeping quotes or slashes out of
   * the generated script and page.
   */
  private def safeId(s: String) = s.filter(ch => ch.isLetterOrDigit || ch == '-')
}
