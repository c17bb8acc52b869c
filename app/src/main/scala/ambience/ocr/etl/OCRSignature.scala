/*
 * For each incoming record, this ETL step creates a workflow instance through the Workflow API and
 * tags that instance with the chosen OCR host. It then replaces the record with a redirect
 * document that points to the instance's form runtime page. The step's configuration is an Info
 * holding host, form and workflow ids, decoded from the step JSON. build turns that Info into the
 * record transform, while buildPanel and savePanel edit it through a panel of three selects. The
 * form and workflow choices come from enabled documents the user can access, and the host choices
 * come from enabled host configurations.
 */
package ambience.ocr.etl

import ambience.api.Workflow
import ambience.etl.ETLStepType
import ambience.etl.ETLStep
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.framework.URFilter2
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import ambience.ocr.host.HostConfiguration
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.Status
import com.alvator.mongodb.{FindOptions, MongoDB}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable._
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Projections._

object OCRSignature extends PanelBuilder with LoggingHelper2 {
  override val stepType = ETLStepType("ocr.OCRSignature")

  final case class HostInfo(id: String, title: String, path: String)

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val formsDB = MongoHelper.formsCltn
  lazy val workflowsDB = MongoHelper.workflowsCltn
  lazy val workflowAPI = Elixir.get[Workflow]

  val isEnabled: Bson = Filters.eq("enabled", BsonBoolean(true))

  /**
   * Only enabled hosts are kept, keyed by id; if two hosts share an id, toMap keeps the last one.
   */
  lazy val hostInfoMap = HostConfiguration.hosts
    .filter(h => h.enabled)
    .map(h => h.id -> HostInfo(h.id, h.title, h.path))
    .toMap

  /**
   * Each choice shows the host title, the list is sorted by title, and the host id is the JSON
   * value.
   */
  lazy val hostOptions =
    hostInfoMap.values.toList
      .sortBy(i => i.title)
      .map(i => SelectChoice(i.title, Json.fromString(i.id)))

  /**
   * Every field defaults to an empty string so that buildPanel can fall back to Info() when the
   * stored step JSON does not decode.
   */
  final case class Info(
    hostId: String = "",
    formId: String = "",
    workflowId: String = ""
  )

  val SIGNATURE_DOC = "signature-doc"

  def build(cxt: Builder.Context, step: ETLStep) = {
    // A decoding failure is passed to error with the step; on success the result is run, curried
    // with the context and Info, still waiting for the record stream.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info) _)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    for {
      forms ← getForms(cxt.user)
      workflows ← getWorkflows(cxt.user)
      // Forms come back as an id-to-name map, so they are turned into choices and sorted by label
      // here; workflows keep their query order.
      panel ← buildPanel(cxt, step, forms.map(toSelectChoice).toList.sortBy(_.label), workflows)
    } yield panel
  }

  def buildPanel(
    cxt:       PanelBuilder.Context,
    step:      ETLStep,
    forms:     List[Panel.SelectChoice],
    workflows: List[Panel.SelectChoice]
  ): Task[Panel] = {
    // If the step JSON cannot be parsed, the panel shows empty selections instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val ocrHost = PanelItem.select("hostId", "OCR Host", Json.fromString(info.hostId), hostOptions)
    val form = PanelItem.select("formId", "Form", Json.fromString(info.formId), forms, true)
    val workflow = PanelItem.select("workflowId", "Workflow", Json.fromString(info.workflowId), workflows)
    Task(Panel(List(ocrHost, form, workflow)))
  }

  /**
   * Returns Left with the decoding message, or the step with its JSON replaced by the re-encoded
   * Info, which keeps only the three fields.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = {
    Task(
      results.as[Info].bimap(err => err.message, info =>
        step.copy(json = info.asJson)
      )
    )
  }

  // Creates a workflow instance per record and replaces the record with a redirect document to its form
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) = from.mapEval(doc => {
    val user = cxt.user
    log.info("Creating workflow for user " + user.name + " with form " + info.formId + " and workflow " + info.workflowId)
    // The steps run in order and stop at the first Left: the create call, then the form lookup,
    // then the host-id update for the new instance.
    val eitherT = for {
      reply ← EitherT(sendCreate(user, info))
      forms ← EitherT(getForms(user).map(Right(_))) // TODO: Move out of loop
      _ ← EitherT(ETLUtil.updateElxHostId(Workflow.WorkflowId(reply.workflowId), reply.wfiId, info.hostId))
    } yield {
      val d = buildDoc(doc, reply.wfiId.value, info, forms)
      // The document is also stored in the context under SIGNATURE_DOC, overwriting the one stored
      // for any earlier record.
      cxt.put(SIGNATURE_DOC, Some(d.toBsonDocument))
      d
    }
    eitherT.value.map{
      // A failure is logged and the record becomes ETLRecord.empty, so the stream does not fail.
      case Left(msg) ⇒ log.error(msg); ETLRecord.empty
      case Right(d) ⇒ d
    }
  })

  def sendCreate(
    user: User,
    info: Info
  ): Task[Either[String, Workflow.SuccessResult]] = {
    workflowAPI.sendCreate(
      user,
      Workflow.WorkflowId(info.workflowId),
      buildCreateJson(info)
    ) map {
        // Each failure is reduced to its message so that run can work with a plain String error.
        case Right(reply) ⇒ Right(reply)
        case Left(failure) ⇒ Left(failure.msg)
      }
  }

  def buildDoc(doc: ETLRecord, instanceId: String, info: Info, forms: Map[String, String]) = {
    val prefix = Elixir.get[ProjectConfig].WebURL
    // For example, formId "f1", workflowId "w1" and instance "i9" give prefix +
    // "/form-runtime/f1/w1/i9/index.html".
    val newUrl = prefix + "/form-runtime/"+ info.formId +"/" + info.workflowId +"/" + instanceId +"/index.html"
    // A missing form name or an unknown host gives an empty string; statusCode marks the record as
    // a temporary redirect.
    doc.updated(
      "formName" -> BsonString(forms.get(info.formId).getOrElse("")),
      "formId" -> BsonString(info.formId),
      "workflowId" -> BsonString(info.workflowId),
      "instanceId" -> BsonString(instanceId),
      "location" -> BsonString(newUrl),
      "hostId" -> BsonString(info.hostId),
      "hostPath" -> BsonString(hostInfoMap.get(info.hostId).map(h => h.path).getOrElse("")),
      "statusCode" -> BsonInt32(Status.TemporaryRedirect.code)
    )
  }

  def getForms(user: User): Task[Map[String, String]] = {
    for {
      filter <- URFilter2.getAccessFilter(user)
      // Only _id and name are fetched, and toIdName drops any document where either is not a
      // string.
      forms <- formsDB.findO(and(isEnabled, filter), FindOptions.projections(include("_id", "name"))).toListL
    } yield forms.flatMap(toIdName).toMap
  }

  def getWorkflows(user: User): Task[List[Panel.SelectChoice]] = {
    for {
      filter <- URFilter2.getAccessFilter(user)
      workflows <- workflowsDB.findO(and(isEnabled, filter), FindOptions.projections(include("_id", "name"))).flatMap(toSelectChoice).toListL
    } yield workflows
  }

  def toIdName(doc: Document): Option[(String, String)] = {
    for {
      id ← doc.get[BsonString]("_id").map(_.getValue)
      name ← doc.get[BsonString]("name").map(_.getValue)
    } yield (id, name)
  }

  def toSelectChoice(pair: (String, String)) = {
    Panel.SelectChoice(pair._2, Json.fromString(pair._1))
  }

  /**
   * Returns zero or one choice so that flatMap skips documents without a string _id and name.
   */
  def toSelectChoice(doc: Document): Observable[Panel.SelectChoice] = {
    val opt = for {
      value ← doc.get[BsonString]("_id").map(v => Json.fromString(v.getValue))
      label ← doc.get[BsonString]("name").map(_.getValue)
    } yield Panel.SelectChoice(label, value)
    Observable.fromIterable(opt)
  }

  def buildCreateJson(info: Info) = {
    Json.obj(
      "elxAppId" -> Json.fromString(info.formId)
    )
  }
}
