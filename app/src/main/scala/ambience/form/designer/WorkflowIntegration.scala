/*
 * Connects form pages to the workflow service: it creates workflow instances and redirects to
 * their runtime page, loads instance state for display, reports history and submits form events.
 * Reads go through load, which fetches the instance via the lazily resolved api and then applies
 * filterAccess; loadPublic then reshapes the result with restructure into the page's JSON. History
 * rows resolve user ids against the full user list. After a submit, a non-blank elxRedirect in the
 * new state takes precedence over the default runtime URL.
 */
package ambience.form.designer

import ambience.api.Workflow
import ambience.api.Workflow.SuccessResult
import ambience.form.runtime.ProxyPrefix
import ambience.form.{HistoryRow, SubmitResponse}
import ambience.module.{ElxParameters, RouteHelper}
import ambience.module.UserDB.{User, UserIdName}
import cats.data.EitherT
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.TempRedirectResponse
import com.alvator.gravity.GravityResponse
import com.alvator.json.JsonLens
import com.alvator.mongodb.BsonTransform.toJson
import com.alvator.webserver.I18N
import com.alvator.webserver.I18N.Language
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monocle.Optional
import org.mongodb.scala.bson.collection.immutable.Document
import org.owasp.encoder.Encode

object WorkflowIntegration extends LoggingHelper2 {
  final case class WorkflowSpec(
    formId: String,
    workflowId: String,
    workflowInstanceId: String,
    event: String
  )

  // ----- creating a workflow from a URL request -----

  def createWorkflow(runtime: RuntimeHandler, user: User, formId: String, workflowId: String, params: Map[String, String]): Task[Option[GravityResponse]] = {
    log.info(s"Creating workflow for user ${user.name} with form $formId and workflow $workflowId")
    api.sendCreate(user, Workflow.WorkflowId(workflowId), Json.obj("elxAppId" -> Json.fromString(formId))).map {
      case Right(reply) =>
        val prefix = Elixir.get[ambience.module.ProjectConfig].WebURL
        /* if there were original params, add them to the redirect */
        val urlParams = if (params.nonEmpty) params.map(toParam).mkString("?", "&", "") else ""
        // The new instance id from the reply forms the third path segment, the same layout
        // getLocation builds for the relative default.
        val newUrl = s"$prefix/form-runtime/$formId/$workflowId/${reply.id}/index.html$urlParams"
        log.info(s"Workflow instance created, redirecting to $newUrl")
        Some(TempRedirectResponse(newUrl))
      case Left(failure) =>
        log.warn(s"Error creating workflow: ${failure.msg}")
        // A failed create still yields Some, a plain-text response carrying the failure message
        // instead of a redirect.
        Some(GravityResponse.text(failure.msg))
    }
  }

  /**
   * Encoding both sides keeps a "&" or "=" inside a key or value from splitting the query string.
   */
  def toParam(pair: (String, String)): String = s"${Encode.forUriComponent(pair._1)}=${Encode.forUriComponent(pair._2)}"

  // ----- viewing a workflow form -----

  final case class Request(user: User, formId: String, workflowId: String, workflowInstanceId: String, acceptLanguage: Language)

  /**
   * Resolved from Elixir only on first use.
   */
  lazy val api: Workflow = Elixir.get[Workflow]

  def buildWorkflowForm(runtime: RuntimeHandler, base: Int, request: Request): Task[Option[GravityResponse]] =
    loadPublic(request.user, request.workflowId, request.workflowInstanceId).flatMap {
      case Right(json) => Task { runtime.buildRuntimeHtml(request.user, base, request.formId, request.workflowId, request.workflowInstanceId, request.acceptLanguage, json) }
      case Left(err) =>
        log.warn(s"Can't build workflow form: $err")
        // Any load or access error still renders a page, with empty ids and an empty JSON object;
        // the error only goes to the log.
        Task { runtime.buildRuntimeHtml(request.user, base, "", "", "", request.acceptLanguage, Json.obj()) }
    }

  def loadWorkflowJson(user: User, workflowId: String, workflowInstanceId: String): Task[Option[Json]] =
    // Errors, including access denial, collapse to None.
    loadPublic(user, workflowId, workflowInstanceId).map(_.toOption)

  def getHistory(runtime: RuntimeHandler, request: Request): Task[GravityResponse] = {
    // History entries whose user id is not in the list show "<Unknown>".
    def lookupUserName(users: List[UserIdName], id: String) = users.find(_.id == id).map(_.name).getOrElse("<Unknown>")

    val userDB = Elixir.get[ambience.module.UserDB]
    userDB.getUserIdNames.toListL.flatMap(users =>
      load(request.user, request.workflowId, request.workflowInstanceId).map {
        case Right(holder) =>
          // An instance with no elxHistory yields an empty array.
          val items = holder.elxHistory.map(_.map(item =>
            HistoryRow(lookupUserName(users, item.user), item.ts, buildHistoryResult(item))
          )).getOrElse(Nil)
          GravityResponse.json(items.map(_.asJson).mkString("[", ",", "]"))
        case Left(err) =>
          log.error(s"getHistory for $request failed: $err")
          // A failed or denied load answers with an empty array, the same as an instance with no
          // history.
          GravityResponse.json("[]")
      })
  }

  def buildHistoryResult(item: Workflow.History): String =
    // End states are sorted by state name and their node names joined, so [("b","N2"), ("a","N1")]
    // gives "N1,N2".
    item.endState.map(buildHistoryResult(_)).sortBy(_._1).map(_._2).mkString(",")

  def buildHistoryResult(item: Workflow.StateHolder.ConcurrentState): (String, String) = (item.name, item.nodeName)

  def loadPublic(user: User, workflowId: String, workflowInstanceId: String): Task[Either[String, Json]] =
    load(user, workflowId, workflowInstanceId).map {
      case Right(json) => Right(restructure(workflowId, workflowInstanceId, json))
      case Left(err) => Left(err)
    }

  def load(user: User, workflowId: String, workflowInstanceId: String): Task[Either[String, Workflow.StateHolder]] = {
    (for {
      // A Left from loading short-circuits the chain, so filterAccess runs only on a state that
      // was found.
      state <- EitherT(api.loadInstanceById(user, Workflow.WorkflowId(workflowId), Workflow.WorkflowInstanceId(workflowInstanceId)))
      filteredState <- EitherT(filterAccess(user, state))
    } yield filteredState).value
  }

  def filterAccess(user: User, state: Workflow.StateHolder): Task[Either[String, Workflow.StateHolder]] = Task {
    val ElxAccess = JsonLens.root.selectDynamic("elxPrivate").selectDynamic("elxAccess").json
    val access: List[String] = ElxAccess.getOption(state.json) match {
      case Some(json) => accessList(json)
      case None => Nil
    }
    // No elxPrivate.elxAccess, or a value that accessList turns into Nil, leaves the form open to
    // every user; otherwise the user's id must be listed.
    if (access.isEmpty || access.contains(user.id)) Right(state)
    else {
      val wfId = state.workflowId.map(_.value).getOrElse("")
      val wfiId = state.id.map(_.value).getOrElse("")
      log.info(s"Form $wfId/$wfiId not available to user ${user.name}")
      Left("Form Access Denied")
    }
  }

  /* access may be a single user id or an array of user ids */
  def accessList(json: Json): List[String] =
    // "u1" gives List("u1"); ["u1", 2, "u2"] gives List("u1", "u2") because non-string entries are
    // dropped; a number or object gives Nil.
    json.asString.map(s => s :: Nil).orElse(json.asArray.map(_.flatMap(_.asString).toList)).getOrElse(Nil)

  def restructure(workflowId: String, workflowInstanceId: String, stateHolder: Workflow.StateHolder): Json = {
    val elxPublic = stateHolder.elxPublic.getOrElse(Json.obj())
    val base = Json.fromFields(List(
      "elxWorkflowId" -> Json.fromString(workflowId),
      "elxWorkflowInstanceId" -> Json.fromString(workflowInstanceId),
      "elxState" -> buildStates(stateHolder.json)))
    // In deepMerge the base fields win, so elxPublic cannot override elxWorkflowId,
    // elxWorkflowInstanceId or elxState.
    elxPublic.deepMerge(base)
  }

  val StatesLens: Optional[Json, Vector[Json]] = JsonLens.root.selectDynamic("states").arr
  val NameLens: Optional[Json, String] = JsonLens.root.selectDynamic("name").string
  val NodeNameLens: Optional[Json, String] = JsonLens.root.selectDynamic("nodeName").string

  def buildStates(json: Json): Json = {
    val states = StatesLens.getOption(json).getOrElse(Vector.empty)
    // A state {name: "main", nodeName: "Review"} becomes the field "main": "Review"; entries
    // missing either string are skipped.
    Json.fromFields(states.flatMap(buildState))
  }

  def buildState(s: Json): Option[(String, Json)] = {
    for {
      name <- NameLens.getOption(s)
      nodeName <- NodeNameLens.getOption(s)
    } yield name -> Json.fromString(nodeName)
  }

  /**
   * Fills the runtime page template: the ids pass through runtime.safeId, and the instance JSON is
   * embedded pretty-printed as elx-form-content.
   */
  def buildRuntimeHtml(runtime: RuntimeHandler, request: Request, json: Json): Option[GravityResponse] = {
    val module = runtime.module
    val constructorMap = Map(
      "formId" -> runtime.safeId(request.formId),
      "workflowId" -> runtime.safeId(request.workflowId),
      "workflowInstanceId" -> runtime.safeId(request.workflowInstanceId),
      "proxyPrefix" -> ProxyPrefix.value,
      "elx-form-content" -> json.spaces2,
      "elx-form-properties" -> FormProperties.value)
    val acceptLanguage = request.acceptLanguage
    val paramMap = ElxParameters.lookup(module.projectConfig, request.user, RouteHelper.avatar, module.codeLoader, acceptLanguage)
    // Each Map acts as a partial function here, so keys in constructorMap shadow I18N entries,
    // which in turn shadow project parameters.
    val lookupMap = constructorMap.orElse(I18N.lookup(acceptLanguage)).orElse(paramMap)
    runtime.buildRuntimeHtml(acceptLanguage, lookupMap)
  }

  // ----- submitting data from a workflow form -----

  def onSubmit(user: User, spec: WorkflowSpec, doc: Document, rawParams: String): Task[SubmitResponse] =
    // The submitted document is converted from BSON to JSON and sent as the payload of the named
    // event.
    api.sendEvent(user, Workflow.WorkflowId(spec.workflowId), Workflow.WorkflowInstanceId(spec.workflowInstanceId), Workflow.Event(Workflow.EventName(spec.event), toJson(doc.toBsonDocument))).map {
      case Right(reply) =>
      getCustomRedirect(reply) match {
        case Some(url) =>
          log.info(s"Custom redirect from workflow instance ${reply.id} to $url")
          SubmitResponse("", Nil, Some(url))
        case None =>
          // rawParams is appended unchanged to the relative default location.
          SubmitResponse("", Nil, Some(getLocation(spec) + rawParams))
      }
      // The failure message becomes the response's only error, with no redirect.
      case Left(failure) => SubmitResponse("", List(failure.msg), None)
    }

  /* fetches an elxRedirect value from the workflow state, if one exists */
  def getCustomRedirect(result: SuccessResult): Option[String] =
    // Only a top-level string elxRedirect counts; a value that trims to blank is treated as
    // absent.
    opts(result.state.json.hcursor.downField("elxRedirect").focus.flatMap(_.asString))

  /* retrieves the default redirect for this workflow */
  def getLocation(spec: WorkflowSpec): String =
    s"form-runtime/${spec.formId}/${spec.workflowId}/${spec.workflowInstanceId}/index.html"

  def opts(opt: Option[String]): Option[String] =
    // Delegates to the String overload, so Some("  ") becomes None.
    opt.flatMap(opts(_))

  /* trimmed value, or None when blank */
  def opts(s: String): Option[String] =
    val test = s.trim
    if test.nonEmpty then Some(test) else None
}
