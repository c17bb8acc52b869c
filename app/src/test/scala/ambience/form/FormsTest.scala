package ambience.form

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.workflow.WorkflowTestSupport
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** The form manager, designer and runtime in the running program, alone and bound to a workflow. */
class FormsTest extends munit.FunSuite {
  // the page templates (form-runtime/_index.html ...) as the web root
  val webRoot = TestPlatform.sourceMain.resolve("web")

  val wf = new WorkflowTestSupport(
    List(classOf[management.FormManagementModule], classOf[designer.FormDesignerModule], classOf[runtime.FormRuntimeModule],
      classOf[ambience.workflow.designer.WFModule], classOf[ambience.workflow.management.WorkflowModule]),
    List("mod-form", "mod-form-edit", "mod-form-designer", "mod-workflow", "mod-workflow-edit", "mod-workflows", "mod-workflows-edit"),
    Map("ambience.web.root" -> webRoot.toString))
  import wf._

  /** A form added in the manager whose design, saved in the designer, has one text field "reason"; gives its id. */
  def newForm(name: String): String = {
    val added = post("/form/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString("")))
    assertEquals(added.statusCode, 200, added.body)
    val id = json(added).hcursor.get[String]("_id").toOption.get
    val items = parse("""[
      {"index": 0, "itemType": "root", "id": "root", "label": "Leave"},
      {"index": 1, "parent": 0, "itemType": "text-input", "id": "reason", "label": "Reason"}]""").toOption.get
    val saved = post(s"/form-designer/$id/file", Json.obj("name" -> Json.fromString(name), "nextIndex" -> Json.fromInt(2),
      "items" -> items, "rules" -> Json.arr()))
    assertEquals(saved.statusCode, 200, saved.body)
    id
  }

  test("add a form, design it, open it and submit it: an empty mandatory field is refused, a filled form is stored") {
    val id = newForm("Leave")
    assert(get(s"/form-designer/$id/file").body.contains("reason"))
    val page = get(s"/form-runtime/$id/index.html")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains(s"/form-runtime/$id/elx-launcher.js"), page.body)
    // the client script from the module root
    assert(page.body.contains("\"/form-runtime/js/client-"), page.body)

    val form = Seq("elx.formId" -> id, "elx.workflowId" -> "", "elx.workflowInstanceId" -> "", "elxMandatory.reason" -> "true")
    val refused = json(postForm("/form-runtime/submit", form :+ ("reason" -> " ") *))
    assert(refused.hcursor.get[List[String]]("errors").exists(_.exists(_.contains("reason"))), refused.noSpaces)

    val stored = json(postForm("/form-runtime/submit", form :+ ("reason" -> "Holiday") *))
    val uuid = stored.hcursor.get[String]("message").toOption.get
    assertEquals(stored.hcursor.get[String]("redirect"), Right(s"form-runtime/$id/$uuid/complete.html"), stored.noSpaces)
    val results = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("FormResults"))
      .findO(Filters.eq("_id", uuid)).toListL.runSyncUnsafe(10.seconds)
    assertEquals(results.flatMap(_.get[BsonString]("reason").map(_.getValue)), List("Holiday"))
  }

  test("a form bound to a workflow: create.html starts an instance, a submit sends the form's event to it") {
    val formId = newForm("Leave request")
    val wfId = newWorkflow("Leave flow")
    val created = get(s"/form-runtime/$formId/$wfId/create.html")
    assertEquals(created.statusCode, 307, created.body)
    val location = created.headers.firstValue("Location").get
    val instanceId = location.stripSuffix("/index.html").split('/').last
    assert(location.endsWith(s"/form-runtime/$formId/$wfId/$instanceId/index.html"), location)

    val submitted = json(postForm("/form-runtime/submit", "elx.formId" -> formId, "elx.workflowId" -> wfId,
      "elx.workflowInstanceId" -> instanceId, "elxEvent.approve" -> "", "reason" -> "Holiday"))
    assertEquals(submitted.hcursor.get[String]("redirect"), Right(s"form-runtime/$formId/$wfId/$instanceId/index.html"), submitted.noSpaces)
    assertEquals(nodeId(json(get(s"/workflow/engine?wfId=$wfId&id=$instanceId"))), Some(3))
    // the history, read back from the database, lists each transition's end state
    val history = json(get(s"/form-runtime/$wfId/$instanceId/history")).asArray.toList.flatten
    assertEquals(history.flatMap(_.hcursor.get[String]("result").toOption), List("Review", "Done"), history.toString)
  }

  test("the launcher deletes only an instance of the named workflow whose access list lets the user in") {
    val wfId = newWorkflow("Leave flow to tidy")
    val records = MongoHelper.getCollection("wfdb", "leave")
    records.insertManyT(List(Document("_id" -> "mine", "workflowId" -> wfId), Document("_id" -> "elsewhere", "workflowId" -> "other-flow"),
      Document("_id" -> "private", "workflowId" -> wfId, "elxPrivate" -> BsonDocument("elxAccess" -> BsonString("someone-else"))))).runSyncUnsafe(10.seconds)
    def delete(instanceId: String) = json(post("/form-runtime/form-launcher-delete", Json.obj("formId" -> Json.fromString(""),
      "workflowId" -> Json.fromString(wfId), "workflowInstanceId" -> Json.fromString(instanceId)))).hcursor.get[Boolean]("success")
    assertEquals(List("private", "elsewhere", "mine").map(delete), List(Right(false), Right(false), Right(true)))
    assertEquals(records.findO(Filters.in("_id", "private", "elsewhere", "mine")).toListL.runSyncUnsafe(10.seconds).size, 2)
  }

  test("the ETL step form.NewFormInstance starts a workflow instance and gives the form's address as a redirect") {
    val formId = newForm("Leave by chain")
    val wfId = newWorkflow("Leave flow by chain")
    val out = Elixir.get[ambience.api.ChainRunner].runChain(user, "new-form", List(ChainStep(ChainStepType("form.NewFormInstance"),
      Json.obj("formId" -> Json.fromString(formId), "workflowId" -> Json.fromString(wfId)))), Observable(Document()))
      .toListL.runSyncUnsafe(30.seconds)
    assertEquals(out.flatMap(_.get[BsonInt32]("statusCode").map(_.getValue)), List(307), out.toString)
    val instanceId = out.head.get[BsonString]("instanceId").get.getValue
    assert(out.head.get[BsonString]("location").get.getValue.endsWith(s"/form-runtime/$formId/$wfId/$instanceId/index.html"), out.toString)
  }
}
