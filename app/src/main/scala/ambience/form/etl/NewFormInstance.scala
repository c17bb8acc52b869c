/*
 * Defines an ETL step that asks the workflow service to create a new instance of a configured
 * workflow for each incoming record. On success it adds the form, workflow and instance ids to the
 * record, along with a temporary-redirect location pointing at the form runtime page. The step's
 * settings (a form id and a workflow id) are edited in a panel whose two select lists are filled
 * from enabled forms and workflows in MongoDB, narrowed by the current user's access filter. build
 * decodes the saved settings into a flow, and savePanel writes the chosen values back into the
 * step's JSON.
 */
package ambience.form.etl

import ambience.etl.ETLRecord
import cats.implicits._
import ambience.api.Workflow
import ambience.api.Workflow.{FailureResult, SuccessResult, WorkflowId}
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.select
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.Status
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import ambience.etl.{BsonFlow, BuildError, ETLStep, ETLStepType}
import ambience.form.MongoHelper
import ambience.framework.URFilter2
import ambience.module.{ProjectConfig, UserDB}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => equal}
import org.mongodb.scala.model.Projections

object NewFormInstance extends PanelBuilder with LoggingHelper2 {

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  lazy val formsDB: RichMongoCollection = MongoHelper.formsCltn

  lazy val workflowsDB: RichMongoCollection = MongoHelper.workflowsCltn

  lazy val workflowAPI: Workflow = Elixir.get[Workflow]

  lazy val userdb: UserDB = Elixir.get[UserDB]

  /**
   * Shared by getForms and getWorkflows so that only documents with enabled set to true are
   * offered as choices.
   */
  val isEnabled: Bson = equal("enabled", BsonBoolean(true))

  //--------------------------------------------------------------------------
  // JSON Parsing
  //--------------------------------------------------------------------------

  final case class Info(formId: String = "", workflowId: String = "")

  //--------------------------------------------------------------------------
  // Builder
  //--------------------------------------------------------------------------

  val stepType = ETLStepType("form.NewFormInstance")

  /**
   * A decode failure becomes a BuildError through error(step, err); on success the result is a
   * function from the input Observable to run, with the context and decoded Info already bound.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json
        .as[Info]
        .bimap(err => error(step, err), info => from => run(cxt)(info)(from))
  }

  //--------------------------------------------------------------------------
  // Panel
  //--------------------------------------------------------------------------

  /*
   * Build the panel for choosing the form and the workflow
   */
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // The access filter is fetched once and reused for both queries, which run one after the
    // other.
    for {
      filter    <- URFilter2.getAccessFilter(cxt.user)
      forms     <- getForms(filter)
      workflows <- getWorkflows(filter)
      panel     <- buildPanel(cxt, step, forms, workflows)
    } yield panel
  }

  def buildPanel(cxt: PanelBuilder.Context,
                 step: ETLStep,
                 forms: List[SelectChoice],
                 workflows: List[SelectChoice]): Task[Panel] = {

    // Missing or undecodable settings fall back to a default Info, so the panel still opens with
    // no saved choice applied instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val form: Panel.Item =
      select("formId", "Form", Json.fromString(info.formId), forms)

    val workflow: Panel.Item =
      select("workflowId", "Workflow", Json.fromString(info.workflowId), workflows)

    Task(Panel(List(form, workflow)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns only its message as Left; otherwise the step JSON is replaced by
    // the re-encoded Info, which drops any keys in results other than formId and workflowId.
    results
      .as[Info]
      .bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def getForms(filter: Bson): Task[List[SelectChoice]] = {
    // The projection keeps only _id and name, the two fields that toSelectChoice reads.
    formsDB
      .findO(and(isEnabled, filter), FindOptions.projections(Projections.include("_id", "name")))
      .flatMap(toSelectChoice)
      .toListL
  }

  def getWorkflows(filter: Bson): Task[List[SelectChoice]] = {
    workflowsDB
      .findO(and(isEnabled, filter), FindOptions.projections(Projections.include("_id", "name")))
      .flatMap(toSelectChoice)
      .toListL
  }

  /**
   * Emits zero or one choice: a document whose _id or name is absent or not a BSON string yields
   * nothing, so it is left out of the list without any error.
   */
  def toSelectChoice(doc: Document): Observable[SelectChoice] = {
    val opt = for {
      value <- doc.get[BsonString]("_id").map(s => Json.fromString(s.getValue))
      label <- doc.get[BsonString]("name").map(_.getValue)
    } yield {
      SelectChoice(label = label, value = value)
    }
    Observable.fromIterable(opt)
  }

  //--------------------------------------------------------------------------
  // Processing
  //--------------------------------------------------------------------------

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    // mapEval handles records one at a time and in order, waiting for each create call to finish
    // before taking the next record.
    from mapEval { doc =>
      val user = cxt.user
      log.info(s"Creating workflow for user ${user.name} with form ${info.formId} and workflow ${info.workflowId}")
      workflowAPI.sendCreate(user, WorkflowId(info.workflowId)) map {
        // On failure only a warning is logged and the record passes through unchanged, so the rest
        // of the stream keeps flowing.
        case Left(FailureResult(msg))      =>
          log.warn(s"Error creating workflow: $msg")
          doc

        case Right(SuccessResult(_, Workflow.WorkflowInstanceId(id), _)) =>
          val prefix = Elixir.get[ProjectConfig].WebURL
          // For example, formId f1, workflowId w1 and instance i9 give WebURL followed by
          // /form-runtime/f1/w1/i9/index.html.
          val newUrl = s"$prefix/form-runtime/${info.formId}/${info.workflowId}/$id/index.html"
          log.info(s"Workflow instance created, redirecting to $newUrl")
          // Any existing fields with these names are overwritten, and statusCode is set to the
          // temporary-redirect code so that it pairs with location.
          doc.updated(
            "formId"     -> BsonString(info.formId),
            "workflowId" -> BsonString(info.workflowId),
            "instanceId" -> BsonString(id),
            "location"   -> BsonString(newUrl),
            "statusCode" -> BsonInt32(Status.TemporaryRedirect.code)
          )
      }
    }
  }
}
