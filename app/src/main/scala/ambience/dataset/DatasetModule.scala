/*
 * Serves the dataset editor's web endpoints. Every route is wrapped in withModUser(modId), so each
 * handler receives the current User. Most handlers take the first path segment as a dataset id and
 * require it to parse as a BSON ObjectId. The page and launcher script come from the dynamic code
 * loader and the JSLogic template, while load reads one document from the "Datasets" codex
 * collection. Chainsets and name checks pass their work to GetDatasetChainsets and
 * CheckIsValidNewName and encode the replies.
 */
package ambience
package dataset

import datasets.DatasetAccessFilter

import ambience.gravity.GravityHelper
import ambience.gravity.GravityHelper.seg1
import ambience.module._
import ambience.module.RouteHelper._
import ambience.module.UserDB._
import com.alvator.api.AuditAPI._
import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.codex._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson._

import scala.util.{Try, Success, Failure}

class DatasetModule(
  val projectConfig: ProjectConfig,
  val auditAppender: AuditAppender,
  val webReply:      WebReply,
  val clock:         Clock,
  val codexDB:       CodexDB
) extends Module with NoModPrivilege with LoggingHelper2 {

  val id:    String = "dataset"
  val name:  String = "Dataset"
  val url:   String = ""

  /**
   * Every route passes this value, not id, to withModUser.
   */
  val modId: String = "datasets"

  implicit val scheduler: Scheduler = SystemScheduler.global

  lazy val AuditComponent: Component = Component(id, "main")

  lazy val codeLoaderOptions = new CodeLoader.Options {
    val WebScript = "js/elx-datasets-client-fastopt.js"
    val WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val cltnT = codexDB.getCodexCollection("Datasets")

  /**
   * buildLauncher fills ${dsId} from the request path; every other placeholder is resolved by
   * RouteHelper.lookup.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,datasets};
      |elx.parameters = ${elx-parameters}
      |$(document).ready(function() { new EditorJSLauncher("${dsId}"); } );
      |""".stripMargin
  )

  lazy val route = GravitySystem.fromRoutes(routes)

  lazy val routes = List(
    GravityRoute.path("*/index.html",                withModUser(modId)(buildIndexHtml)),
    GravityRoute.pathOnly(GET, "*/elx-launcher.js",  withModUser(modId)(buildLauncher)),
    GravityRoute.path(GET,     "*/load",             withModUser(modId)(getData)),
    GravityRoute.path(GET,     "*/dataset-chainsets",withModUser(modId)(getDatasetChainsets)),
    GravityRoute.path(POST,    "is-valid-new-name",  withModUser(modId)(isValidNewName))
  )

  def buildIndexHtml(user: User): Handler = seg1 { dsId =>

    // The parse is only a format check: the parsed value is discarded and the raw string goes into
    // the page extras. A malformed id answers 400 instead of a page.
    Try(BsonObjectId(dsId.value)) match {
      case Success(_) =>
        val extras = Map(("dsId", dsId.value))
        RouteHelper.buildIndexHtml(codeLoader, "dataset", extras, user)

      case Failure(_) =>
        log.warn(s"Invalid dsId request: $dsId from ${user.name}")
        _ => BadRequestResponseT
    }
  }

  def buildLauncher(user: User): Handler = seg1 { etId =>

    Try(BsonObjectId(etId.value)) match {
      case Success(_) =>
        { request =>
          // Map orElse PartialFunction gives the dsId key priority and sends every other key to
          // RouteHelper.lookup; lift turns the result into the Option-returning function that
          // substitute takes.
          val lookup = Map(("dsId", etId.value)) orElse RouteHelper.lookup(codeLoader, user, request)
          Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
        }

      case Failure(_) =>
        log.warn(s"Invalid dsId request: $etId from ${user.name}")
        _ => BadRequestResponseT
    }
  }

  def getData(user: User): Handler = seg1 { dsId => _ =>

    Try(BsonObjectId(dsId.value)).toOption map { objId =>
      // Combining the user's access filter with the _id match means a document the user may not
      // see answers NotFound, the same as a missing one.
      val filter = CodexFilter.And(
        DatasetAccessFilter.getCodexAccessFilter(user),
        CodexFilter.Eq("_id", objId)
      )
      cltnT flatMap { cltn => cltn.findOneO(filter).firstOptionL } map { opDoc =>
        opDoc match {
          case Some(doc) => GravityResponse.json(doc.toJson())
          case None      => NotFoundResponse
        }
      }
    } getOrElse NotFoundResponseT
  }

  def getDatasetChainsets(user: User): Handler = seg1 { dsId => _ =>

    // Here a malformed id answers NotFound, whereas the page and launcher handlers answer 400.
    Try(BsonObjectId(dsId.value)).toOption map { objId =>
      for {
        reply <- GetDatasetChainsets(user, objId)
      } yield GravityResponse.json(reply.asJson)

    } getOrElse NotFoundResponseT
  }

  def isValidNewName(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
    // The body must be a JSON string. Any other JSON value answers "false" without running the
    // check; otherwise the Boolean is sent as the text "true" or "false".
    json.as[String] match {
      case Right(value) =>
        CheckIsValidNewName(value) map { ok => GravityResponse.text(String.valueOf(ok)) }
      case Left(_) =>
        Task.now(GravityResponse.text("false"))
    }
  }
}
