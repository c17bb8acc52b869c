/*
 * Runs a board over a workflow from WorkflowTestSupport, with its state machines replaced by a
 * three-state machine named "Kanban". A form is inserted straight into Forms, and a board is added
 * for that form and workflow. A card is then created by firing the create event, its label is set
 * in the instance document, and it is dragged, which fires finish. items turns the columns reply
 * of /columns or /drag into a map from column title to card labels. The second test uploads board
 * files with a hand-built multipart body.
 */
package ambience.kanban

import java.net.http.HttpRequest

import scala.concurrent.duration._

import ambience.workflow.{designer, management, WorkflowTestSupport}
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/** Kanban boards in the running program: a board over a workflow with a "Kanban" state machine, its cards moved by workflow events. */
class KanbanTest extends munit.FunSuite {
  /**
   * Raises munit's per-test limit to 120 seconds.
   */
  override val munitTimeout = 120.seconds

  // the workflow instances in pool "wfdb" (database "wfdata"), through which the board reads them
  val wf = new WorkflowTestSupport(List(classOf[designer.WFModule], classOf[management.WorkflowModule]),
    List("mod-workflow", "mod-workflow-edit", "mod-workflows", "mod-workflows-edit", "mod-kanban", "mod-kanban-edit", "mod-kanban-board")) {
    // Start -> To do (on "create"), To do -> Done on "finish", Done -> To do on "reopen"
    override val StateMachines: Json = parse("""[{
      "id": "k1", "name": "Kanban", "initZoom": 100,
      "graph": {
        "serialId": 3,
        "nodes": [
          {"id": 0, "label": "Start", "stateType": {"Start": {}}, "superState": null},
          {"id": 1, "label": "To do", "stateType": null, "superState": null},
          {"id": 2, "label": "Done", "stateType": null, "superState": null}
        ],
        "edges": [
          {"id": 1, "from": 0, "to": 1, "label": "Create", "event": "create"},
          {"id": 2, "from": 1, "to": 2, "label": "Finish", "event": "finish"},
          {"id": 3, "from": 2, "to": 1, "label": "Reopen", "event": "reopen"}
        ]
      }
    }]""").toOption.get
  }
  import wf._

  /**
   * Worked case: {"columns":[{"title":"To do","items":[{"label":"Write tests"}]}]} gives Map("To
   * do" -> List("Write tests")). Any missing field makes .get throw.
   */
  def items(columns: Json): Map[String, List[String]] = columns.hcursor.downField("columns").as[List[Json]].toOption.get
    .map(c => c.hcursor.get[String]("title").toOption.get -> c.hcursor.downField("items").as[List[Json]].toOption.get
      .map(_.hcursor.get[String]("label").toOption.get)).toMap

  test("a board is added for a kanban workflow, a card created in its start column, dragged to the next, and the form order kept") {
    val wfId = newWorkflow("Tasks")
    // The form is owned by the signed-in user, and the choices below must list it.
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Forms"))
      .insertOneT(Document("_id" -> "f1", "name" -> "Task form", "owner" -> user.id)).runSyncUnsafe(10.seconds)
    assertEquals(json(get("/kanban/form-and-workflow-choices")), Json.obj(
      "forms" -> Json.arr(Json.obj("id" -> Json.fromString("f1"), "name" -> Json.fromString("Task form"))),
      "workflows" -> Json.arr(Json.obj("id" -> Json.fromString(wfId), "name" -> Json.fromString("Tasks")))))
    val added = post("/kanban/add", Json.obj("name" -> Json.fromString("Board"), "formId" -> Json.fromString("f1"), "workflowId" -> Json.fromString(wfId)))
    val boardId = json(added).hcursor.get[String]("_id").toOption.get
    assertEquals(json(get(s"/kanban-board/data/$boardId")).hcursor.get[String]("workflowId"), Right(wfId))

    // The last path segment is the event name. create follows edge 1 from Start to "To do".
    val created = json(get(s"/kanban-board/create/$boardId/$wfId/create"))
    assertEquals(created.hcursor.downField("elxState").get[String]("Kanban"), Right("To do"))
    val instanceId = created.hcursor.get[String]("elxWorkflowInstanceId").toOption.get
    // the card's label, as the workflow's chains set it
    new RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("wfdata").getCollection("leave"))
      .updateOneT(Document("_id" -> instanceId), Document("$set" -> Document("elxPublic.kanbanLabel" -> "Write tests")))
      .runSyncUnsafe(10.seconds)
    assertEquals(items(json(get(s"/kanban-board/columns/$boardId/$wfId"))), Map("To do" -> List("Write tests"), "Done" -> Nil))

    // finish follows edge 2 from "To do" to "Done". The reply holds the updated columns.
    val dragged = post("/kanban-board/drag", Json.obj("kanbanId" -> Json.fromString(boardId), "workflowId" -> Json.fromString(wfId),
      "workflowInstanceId" -> Json.fromString(instanceId), "eventName" -> Json.fromString("finish")))
    assertEquals(items(json(dragged)), Map("To do" -> Nil, "Done" -> List("Write tests")))
    assertEquals(json(get(s"/kanban-board/get/$wfId/$instanceId")).hcursor.downField("elxState").get[String]("Kanban"), Right("Done"))

    // Saves the board's card order as a list of instance ids, which /kanban/data must return
    // unchanged.
    assertEquals(post(s"/kanban-board/form-order/$boardId", Json.arr(Json.fromString(instanceId))).statusCode, 200)
    assertEquals(json(get(s"/kanban/data/$boardId")).hcursor.get[List[String]]("formOrder"), Right(List(instanceId)))
  }

  test("a board file is uploaded into the boards; a file that is no board is refused") {
    // The body carries a "name" part and a file part named Uploaded.kanban.json.
    def upload(content: String) = {
      val boundary = "----kanban-test"
      val body = s"--$boundary\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nUploaded\r\n" +
        s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Uploaded.kanban.json\"\r\n" +
        s"Content-Type: application/octet-stream\r\n\r\n$content\r\n--$boundary--\r\n"
      send(request("/kanban/upload").header("Content-Type", s"multipart/form-data; boundary=$boundary")
        .POST(HttpRequest.BodyPublishers.ofString(body)))
    }
    // The fixed _id k-up lets the next line read the board back by id.
    val board = Json.obj("_id" -> Json.fromString("k-up"), "version" -> Json.fromInt(1), "name" -> Json.fromString("Uploaded"),
      "owner" -> Json.fromString(""), "access" -> Json.obj("roles" -> Json.arr()), "enabled" -> Json.True, "formId" -> Json.fromString("f1"), "workflowId" -> Json.fromString("w1"),
      "formOrder" -> Json.arr())
    assertEquals(upload(board.noSpaces).statusCode, 200)
    assertEquals(json(get("/kanban/data/k-up")).hcursor.get[String]("name"), Right("Uploaded"))
    // A JSON object without the board's fields must get any status other than 200.
    assertNotEquals(upload("""{"name": "no board"}""").statusCode, 200)
  }
}
