/*
 * Wires the workflow designer module into the web server: its constructor registers database,
 * executor and error-store implementations with Elixir and publishes a workflow API instance.
 * Requests enter through `route`, which is built from `routes`; every entry except the code
 * loader's route passes through `withModUser`, which authenticates via the OAuth2 client and
 * requires a workflow privilege. The JSON endpoints load or save workflows through the shared
 * `workflowDB` and resolve chain sets through ChainSetLookup, turning Left messages into 400
 * responses. Other paths go to per-workflow segment routes that serve the designer page and a
 * templated launcher script.
 */
package ambience
package workflow
package designer

import ambience.etl.{ChainSetId, ChainSetLookup}
import ambience.gravity.GravityHelper
import ambience.module.{CustomOAuth2Client, Module, PrivilegeSupplier, ProjectConfig}
import ambience.workflow.designer.db.{WorkflowDB, WorkflowMongoDB}
import ambience.workflow.engine._
import cats.data.EitherT
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.{BadRequestResponseT, ForbiddenHandler, GET, Handler, POST}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, WebReply}
import io.circe.syntax._
import io.circe.Encoder
import io.circe.generic.auto._
import io.circe.generic.semiauto._
import io.circe.parser.decode
import _root_.workflow.model._
import ambience.module.RouteHelper
import ambience.module.UserDB.User
import ambience.module.PrivilegeSupplier.Privilege
import ambience.workflow.engine.db.{DefaultWorkflowInstanceErrorDB, WorkflowInstanceDB, WorkflowInstanceErrorDB, WorkflowInstanceMongoDB}

class WFModule(projectConfig: ProjectConfig, oAuth2Client: CustomOAuth2Client, webReply: WebReply)
    extends Module
    with LoggingHelper2
    with PrivilegeSupplier {
  val id   = "workflow"
  val name = "Workflow"
  val url  = ""

  // These registrations run during construction, before the Elixir.get for WorkflowDB further
  // down, which relies on the binding made here.
  Elixir.register[WorkflowDB, WorkflowMongoDB]
  Elixir.register[WorkflowInstanceDB, WorkflowInstanceMongoDB]
  Elixir.register[WorkflowExecutor, ChainExecutor]
  Elixir.register[WorkflowInstanceErrorDB, DefaultWorkflowInstanceErrorDB]

  Elixir.registerInstance[ambience.api.Workflow](new WorkflowAPI)

  implicit val encode: Encoder[Workflow] = io.circe.generic.semiauto.deriveEncoder[Workflow]

  val workflowDB: WorkflowDB = Elixir.get[WorkflowDB]

  /**
   * Throws a RuntimeException carrying the circe error text rather than returning an Either.
   */
  def toWorkflow(json: String): Workflow = {
    decode[Workflow](json) match {
      case Right(fm) => fm
      case Left(err) => throw new RuntimeException(s"Invalid filter: $err")
    }
  }

  override def requiredPrivileges: List[Privilege] =
    List(Privilege("mod-workflow-edit", "Allowed to edit workflows"))

  /**
   * Either the read or the edit privilege is enough here; postWf also requires the edit privilege.
   */
  private def isValidGroup(user: ambience.module.UserDB.User): Boolean = {
    user.privileges.contains("mod-workflow") || user.privileges.contains("mod-workflow-edit")
  }

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = List(
    GravityRoute.path(GET, "wf", withModUser(getWf)),
    GravityRoute.path(POST, "wf", withModUser(postWf)),
    GravityRoute.path(GET, "wf/chains", withModUser(getChains)),
    GravityRoute.path(GET, "engine", withModUser(WorkflowEngine.getEngine)),
    GravityRoute.path(POST, "event", withModUser(WorkflowEngine.postEvent)),
    GravityRoute.path(POST, "getWFId", withModUser(WorkflowEngine.getWFId)),
    codeLoader.route,
    GravityRoute.all(withModUser(segHandler))
  )

  def getChains(user: User): Handler = {
    request =>
      // A missing id gets a 400 at once, so no database lookup is attempted.
      request.parameter("id").map(id => getChainSet(user, WorkflowId(id))).getOrElse {
        BadRequestResponseT("Missing parameter 'id'")
      }
  }

  def getWf(user: User): Handler = {
    request =>
      request.parameter("id").map(id => getWorkflow(user, id)).getOrElse {
        BadRequestResponseT("Missing parameter 'id'")
      }
  }

  /**
   * The privilege is checked when the handler is built for this user, so an unprivileged user gets
   * ForbiddenHandler before any body is parsed; on success the save result is discarded and
   * replaced with a 201.
   */
  def postWf(user: User): Handler =
    if (user.privileges.contains("mod-workflow-edit"))
      GravityHelper.withJsonBody { wf => _ =>
        workflowDB.save(user, wf).as(GravityResponse(Gravity.Status(201)))
      }
    else {
      log.info(s"User ${user.name} does not have permission to edit Workflow module")
      ForbiddenHandler
    }

  def getWorkflow(user: User, id: String) = {
    // loadForDesigner yields an Either: Right is serialised with the encoder above, and Left's
    // message becomes a 400 body.
    workflowDB.loadForDesigner(user, WorkflowId(id)).map {
      case Right(json) => GravityResponse.json(json.asJson)
      case Left(msg)   => Gravity.BadRequestResponse(msg)
    }
  }

  /**
   * EitherT runs the workflow load and then the chain-set lookup for that workflow's chainsetId,
   * stopping at the first Left; for example, a disabled chain set named Sales yields "Sales
   * disabled" and a 400.
   */
  def getChainSet(user: User, workflowId: WorkflowId) =
    (for {
      wf <- EitherT(workflowDB.loadForDesigner(user, workflowId))
      list <- EitherT(Elixir.get[ChainSetLookup].getChainSet(user, ChainSetId(wf.chainsetId.value)).map {
        case Some(chainSet) =>
          if (chainSet.enabled)
            Right(ETLChainSet(wf.chainsetId.value, chainSet.name, chainSet.chains.values.map(toChain).toList))
          else
            Left(s"${chainSet.name} disabled")
        case None =>
          Left(s"ChainSet not found ${wf.chainsetId}")
      })
    } yield list).value.map {
      case Right(list) =>
        GravityResponse.json(list.asJson)
      case Left(msg) =>
        Gravity.BadRequestResponse(msg)
    }

  // A chain containing a workflow guard end point is treated as a guard chain
  private def toChain(chain: ambience.etl.ETLChain): ETLChain = {
    val ctype: ETLChain.ChainType =
      // Only each step's type is compared, so a single matching step anywhere in the chain is
      // enough, regardless of its position.
      if (chain.steps.find(step => step.stepType == ambience.etl.ETLStepType("workflow.GuardEndPoint")).isDefined)
        ETLChain.GuardChain
      else
        ETLChain.Chain
    ETLChain(chain.name, ctype)
  }

  /**
   * The ${...} placeholders are filled by buildLauncher's lookup; workflowId sits inside a
   * double-quoted JS string, which is why its value is escaped first.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,workflow};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSDesigner("${workflowId}"); } );
      |""".stripMargin
  )

  lazy val codeLoaderOptions =
    new CodeLoader.Options {
      // With id "workflow" this becomes js/elx-workflow-client-fastopt.js.
      override def WebScript = s"js/elx-${id}-client-fastopt.js"

      override def WebRootDir = projectConfig.WebRootDir
    }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  def segHandler(user: User): Handler =
    // The first path segment is taken as the workflow id, and a fresh route list is built for each
    // request from that id and user.
    GravityHelper.seg1(segment => GravitySystem.fromRoutes(segRoutes(user, segment.value)))

  def segRoutes(user: User, workflowId: String) =
    List(
      GravityRoute.path(GET, "index.html", buildIndexHtml(user, workflowId)),
      GravityRoute.pathOnly(GET, "elx-launcher.js", buildLauncher(user, workflowId))
    )

  def buildIndexHtml(user: User, workflowId: String): Handler =
    RouteHelper.buildIndexHtml(codeLoader, id, Map("workflowId" -> workflowId), user)

  def buildLauncher(user: User, workflowId: String): Handler = { request =>
    import monix.eval.Task

    val extras = Map("workflowId" -> jsStringContent(workflowId))

    // orElse tries extras first, so workflowId overrides any same-named key from
    // RouteHelper.lookup; lift turns the partial function into a key-to-Option function for
    // substitute.
    val lookup = extras.orElse(RouteHelper.lookup(codeLoader, user, request))
    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
  }

  // Escapes a value for use inside a double-quoted JavaScript string literal
  private def jsStringContent(value: String): String = {
    // For input a"b, noSpaces produces "a\"b" including its outer quotes; the substring drops the
    // first and last characters and leaves a\"b, while an empty input yields an empty result.
    val quoted = value.asJson.noSpaces
    quoted.substring(1, quoted.length - 1)
  }

  def withModUser(fn: User => Handler): Handler =
    // A user without either workflow privilege is logged and gets ForbiddenHandler, so fn is never
    // called for them.
    oAuth2Client.approveWithUser { (user: User) =>
      if (isValidGroup(user)) {
        fn(user)
      } else {
        log.info(s"User ${user.name} does not have workflow privileges")
        ForbiddenHandler
      }
    }
}
