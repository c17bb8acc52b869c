/*
 * Turns each ETL record into a new workflow instance. It reads a form reference and a workflow
 * reference from two record fields named in the step's Info, asks the workflow API to create the
 * instance, and writes the resulting ids, a redirect URL and a redirect status back into the
 * record. build decodes Info from the step JSON and maps every record of the stream through run.
 * buildPanel and savePanel let the two field names be edited. A record that fails at any stage
 * goes to cxt.logRecord instead of failing the stream.
 */
package ambience.form.etl

import ambience.api.Workflow
import ambience.api.Workflow.WorkflowId
import ambience.arch.Arch.isUUID
import ambience.arch.{EitherTELM, TELM}
import ambience.bson.BsonETL.getString
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.form.MongoHelper.{formsCltn, workflowsCltn}
import ambience.framework.URFilter2.getAccessFilter
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.LogMessage.{Error, Warn}
import com.alvator.gravity.Gravity.Status
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.model.{Filters, Projections}

object NewFormInstanceField extends PanelBuilder with LoggingHelper2 {
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val formsDB: RichMongoCollection = formsCltn
  lazy val workflowsDB: RichMongoCollection = workflowsCltn
  lazy val workflowAPI: Workflow = Elixir.get[Workflow]

  val isEnabled: Bson = Filters.eq("enabled", BsonBoolean(true))

  /**
   * Both names default to empty, so buildPanel can show blank fields when the stored JSON does not
   * decode.
   */
  final case class Info(formIdField: String = "", workflowIdField: String = "")
  override val stepType: ETLStepType = ETLStepType("form.NewFormInstanceField")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step, _), and success partially applies
    // run, leaving a stream transformer.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val form = PanelItem.text("formIdField", "Form Field", info.formIdField)
    val workflow = PanelItem.text("workflowIdField", "Workflow Field", info.workflowIdField)
    Task(Panel(List(form, workflow)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // The whole step JSON is replaced by the re-encoded Info, and a decode failure returns
      // circe's message as Left.
      results.as[Info].bimap(_.message, { info =>
        val json = info.asJson
        step.copy(json = json)
      })
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval waits for each record's task before taking the next, so records keep their order and
    // instances are created one at a time.
    from.mapEval(run(cxt, info))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    (for {
      formId <- EitherTELM(getFormId(cxt.user, info, doc))
      workflowId <- EitherTELM(getWorkflowId(cxt.user, info, doc))
      result <- EitherTELM(create(cxt.user, doc, formId, workflowId))
    } yield result).value.flatMap {
      case Right(result) => Task.now(result)
      case Left(err) => cxt.logRecord(doc, err)
    }
  }

  // Creates a workflow instance and adds its ids and the redirect location to the record
  def create(user: User, doc: ETLRecord, formId: String, workflowId: String): TELM[ETLRecord] = {
    log.info(s"Creating workflow for user ${user.name} with form $formId and workflow $workflowId")
    workflowAPI.sendCreate(user, WorkflowId(workflowId)).map {
      case Right(reply) =>
        // For formId "f1", workflowId "w1" and reply id "i1", this gives WebURL +
        // "/form-runtime/f1/w1/i1/index.html".
        val prefix = Elixir.get[ProjectConfig].WebURL
        val newUrl = s"$prefix/form-runtime/$formId/$workflowId/${reply.id}/index.html"
        log.info(s"Workflow instance created, redirecting to $newUrl")
        Right(doc.updated(
          "formId" -> BsonString(formId),
          "workflowId" -> BsonString(workflowId),
          "instanceId" -> BsonString(reply.id),
          "location" -> BsonString(newUrl),
          "statusCode" -> BsonInt32(Status.TemporaryRedirect.code)
        ))
      // A failed create is logged as Warn, while a missing field or unknown name is reported as
      // Error.
      case Left(err) => Left(Warn(s"Error creating workflow: ${err.msg}"))
    }
  }

  def getFormId(user: User, info: Info, doc: ETLRecord): TELM[String] = {
    // A UUID value is used as the id as it is, with no lookup or access check, and any other
    // string is treated as a form name.
    getString(doc, info.formIdField).map(_.getValue) match {
      case Some(value) if isUUID(value) => Task.now(Right(value))
      case Some(formName) => lookupFormId(user, formName)
      case None => Task.now(Left(Error(s"No FormId found in ${info.formIdField}")))
    }
  }

  def getWorkflowId(user: User, info: Info, doc: ETLRecord): TELM[String] = {
    // Same resolution as getFormId, against the workflow field and the workflows collection.
    getString(doc, info.workflowIdField).map(_.getValue) match {
      case Some(value) if isUUID(value) => Task.now(Right(value))
      case Some(workflowName) => lookupWorkflowId(user, workflowName)
      case None => Task.now(Left(Error(s"No WorkflowId found in ${info.workflowIdField}")))
    }
  }

  def lookupFormId(user: User, name: String): TELM[String] = {
    // Only _id is fetched, because getId reads nothing else.
    val options = FindOptions.projections(Projections.include("_id"))
    for {
      filter <- getAccessFilter(user)
      // The user's access filter is ANDed with the name, so a form the user may not see counts as
      // not found, and only the first match is used.
      id <- formsDB.findO(Filters.and(filter, Filters.eq("name", name)), options).firstOptionL.map(_.flatMap(getId))
    } yield id match {
      case Some(id) => Right(id)
      case None => Left(Error(s"Can't find form $name"))
    }
  }

  def lookupWorkflowId(user: User, name: String): TELM[String] = {
    val options = FindOptions.projections(Projections.include("_id"))
    for {
      filter <- getAccessFilter(user)
      // Same lookup as lookupFormId, against the workflows collection.
      id <- workflowsDB.findO(Filters.and(filter, Filters.eq("name", name)), options).firstOptionL.map(_.flatMap(getId))
    } yield id match {
      case Some(id) => Right(id)
      case None => Left(Error(s"Can't find workflow $name"))
    }
  }

  /**
   * _id is read as a BsonString, and None here surfaces as a "Can't find" error in the lookups.
   */
  def getId(doc: ETLRecord): Option[String] =
    doc.get[BsonString]("_id").map(_.getValue)
}
