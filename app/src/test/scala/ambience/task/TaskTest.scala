/*
 * Drives task lists, the task manager and task views over HTTP as one signed-in user, and runs the
 * task chain steps through ChainRunner. cookie readies the platform on first use and inserts a
 * user holding mod-task-lists and mod-task-manager, with a session that lasts an hour. send, get
 * and post attach that cookie to every request. newList, addPart and update wrap the endpoints the
 * tests build on and post full JSON bodies with fixed defaults. Each test makes its own list,
 * because lists, tasks and users stay in the shared database across tests.
 */
package ambience.task

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.time.LocalDate
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.etl.EtlTestSupport
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.bson.types.ObjectId
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonObjectId, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** Task lists, the task manager and task views in the running program, used over HTTP by a signed-in user. */
class TaskTest extends munit.FunSuite {
  /**
   * Used as the user's _id and as its name, and later expected as the default assignee and as a
   * watcher.
   */
  val UserId = "task-user"

  /**
   * Lazy, so the user and session are inserted once. Tests that only run chains force it so that
   * the user exists before any request.
   */
  lazy val cookie: String = {
    EtlTestSupport.ready
    val privileges = List("mod-task-lists", "mod-task-manager").map(BsonString(_))
    (for {
      users    <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(UserId), "name" -> BsonString(UserId), "email" -> BsonString("t@127.0.0.1"),
                    "enabled" -> BsonBoolean(true), "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(privileges)))
      sessions <- Elixir.get[CodexDB].getAdminCodexCollection("Sessions")
      // 3,600,000 ms puts the session's expiry one hour after insertion.
      _        <- sessions.insertOneT(Document("_id" -> BsonString("task-session"), "userId" -> BsonString(UserId),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"task-session"}""".getBytes("UTF-8"))
  }

  def send(path: String, body: Option[String]): HttpResponse[String] = {
    // Unlike the scheduler test, path is the full path including the module prefix, so one send
    // serves several modules.
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
    val r = body.fold(b.GET())(s => b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(s)))
    TestPlatform.client.send(r.build(), HttpResponse.BodyHandlers.ofString())
  }
  /**
   * The status is checked as 200 before parsing, with the body as the failure message. A body that
   * is not JSON fails at .get.
   */
  def get(path: String): Json = { val r = send(path, None); assertEquals(r.statusCode, 200, r.body); parse(r.body).toOption.get }
  def post(path: String, body: Json): HttpResponse[String] = send(path, Some(body.noSpaces))

  /**
   * The list is created with an empty roles access, then found by listing all lists and taking the
   * first with that name. Because find takes the first match, every test uses a distinct list
   * name.
   */
  def newList(name: String): String = {
    assertEquals(post("/task-lists/data", Json.obj("name" -> Json.fromString(name), "access" -> Json.obj("roles" -> Json.arr()))).statusCode, 200)
    get("/task-lists/data").asArray.get.find(_.hcursor.get[String]("name").contains(name)).get.hcursor.get[String]("_id").toOption.get
  }

  /**
   * Defaults: priority 5, one estimated time unit, none actual, no due date, no dependency and no
   * labels. With parentId left empty the task is top level and is listed under
   * /task-manager/part/listId; with a parent it is listed under
   * /task-manager/part/listId/parentId.
   */
  def addPart(listId: String, name: String, description: String = "", parentId: String = ""): HttpResponse[String] =
    post("/task-manager/part-add", Json.obj("containerId" -> Json.fromString(listId), "parentId" -> Json.fromString(parentId),
      "dependsOnId" -> Json.fromString(""), "name" -> Json.fromString(name), "description" -> Json.fromString(description),
      "labels" -> Json.arr(), "priority" -> Json.fromInt(5), "dueDate" -> Json.fromString(""),
      "estimatedTimeUnits" -> Json.fromInt(1), "actualTimeUnits" -> Json.fromInt(0)))

  /**
   * ymd defaults to today. A date three days back is refused in the second test.
   */
  def update(listId: String, partId: String, typeId: String, value: Json, ymd: LocalDate = LocalDate.now): HttpResponse[String] =
    post("/task-manager/part-update", Json.obj("ymd" -> Json.fromString(ymd.toString), "typeId" -> Json.fromString(typeId),
      "containerId" -> Json.fromString(listId), "partId" -> Json.fromString(partId), "value" -> value))

  test("make a task list, add a task, set its status and label, and read it in the tree and the task view") {
    val listId = newList("Sprint 1")
    // The description holds a mention of the user and bold markdown; both are checked through the
    // task view below.
    assertEquals(addPart(listId, "Write report", "Ask @task-user about **totals**").statusCode, 200)
    // A fresh list holds only this task, so head is the task just added.
    val part   = get(s"/task-manager/part/$listId").asArray.get.head
    val partId = part.hcursor.get[String]("_id").toOption.get
    // No assignee was given, so the task is assigned to the user who added it.
    assertEquals(part.hcursor.get[String]("assignedTo").toOption, Some(UserId))
    assertEquals(update(listId, partId, "set-status", Json.fromString("InProgress")).statusCode, 200)
    assertEquals(update(listId, partId, "add-label", Json.fromString("urgent")).statusCode, 200)

    val tree = get(s"/task-manager/part-tree/$listId").noSpaces
    // The tree is checked as raw JSON text for the quoted status and label values.
    assert(tree.contains("\"InProgress\"") && tree.contains("\"urgent\""), tree)
    val view = get(s"/task-view/view/$partId")
    assert(view.hcursor.get[String]("descriptionHtml").toOption.get.contains("<strong>totals</strong>"), view.noSpaces)
    // the mention in the description made the user a watcher
    assertEquals(view.hcursor.downField("part").get[List[String]]("watchers").toOption, Some(List(UserId)))
  }

  test("updates are refused for a date far from today, an unknown status, or a task list of nobody's") {
    val listId = newList("Sprint 2")
    addPart(listId, "Plan")
    val partId = get(s"/task-manager/part/$listId").asArray.get.head.hcursor.get[String]("_id").toOption.get
    // Three days before today is refused with 400 as too far from today, while the same update
    // dated today succeeds in the first test.
    assertEquals(update(listId, partId, "set-status", Json.fromString("InProgress"), LocalDate.now.minusDays(3)).statusCode, 400)
    assertEquals(update(listId, partId, "set-status", Json.fromString("Sleeping")).statusCode, 400)
    // A container id that names no list is refused with 400.
    assertEquals(addPart("no-such-list", "Lost").statusCode, 400)
  }

  test("a task with no subtasks that has not started is deleted; a started one is kept") {
    val listId = newList("Sprint 3")
    addPart(listId, "A"); addPart(listId, "B")
    val ids = get(s"/task-manager/part/$listId").asArray.get.map(p => p.hcursor.get[String]("name").toOption.get -> p.hcursor.get[String]("_id").toOption.get).toMap
    // Only B is started, so the two deletes below differ only in status.
    update(listId, ids("B"), "set-status", Json.fromString("InProgress"))
    assertEquals(post(s"/task-manager/part-delete/${ids("A")}", Json.obj()).statusCode, 200)
    // Only the body is compared for the started task, and it must be exactly "Task has started".
    assertEquals(post(s"/task-manager/part-delete/${ids("B")}", Json.obj()).body, "Task has started")
    // A is gone and B remains, so the refused delete left B in place.
    assertEquals(get(s"/task-manager/part/$listId").asArray.get.map(_.hcursor.get[String]("name").toOption.get), Vector("B"))
  }

  test("the task ETL steps in a chain: AddTaskList makes a list, AddTasks fills it with a task tree") {
    // Forces the user and session into the database before the chain runs as that user.
    cookie
    // Built positionally as id, name, email, an empty set, the two task privileges and true.
    val user  = ambience.module.UserDB.User(UserId, UserId, "t@127.0.0.1", Set.empty, Set("mod-task-lists", "mod-task-manager"), true)
    val steps = List(
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("task.AddTaskList"), Json.obj("nameField" -> Json.fromString("list"))),
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("task.AddTasks"),
        Json.obj("containerField" -> Json.fromString("taskListId"), "taskField" -> Json.fromString("task"))))
    // dueDate "+2" is relative: the last assertion expects today plus two days in the tree.
    val record = Document("""{"list": "From ETL", "task": {"name": "Ship", "dueDate": "+2", "children": [{"name": "Pack"}]}}""")
    val out = Elixir.get[ambience.api.ChainRunner].runChain(user, "tasks", steps, monix.reactive.Observable(record))
      .toListL.runSyncUnsafe(30.seconds)
    // AddTaskList's output record carries the new list's id in taskListId, which the tree request
    // uses.
    val listId = out.head.get[BsonString]("taskListId").get.getValue
    val tree   = get(s"/task-manager/part-tree/$listId").noSpaces
    assert(tree.contains("\"Ship\"") && tree.contains("\"Pack\""), tree)
    assert(tree.contains(LocalDate.now.plusDays(2).toString), tree)
  }

  test("comment on a task: the task view shows it as HTML, and the task is in its assignee's view") {
    val listId = newList("Sprint 4")
    addPart(listId, "Review")
    val partId = get(s"/task-manager/part/$listId").asArray.get.head.hcursor.get[String]("_id").toOption.get
    // The comment is sent as raw markdown text, not JSON, so send is used rather than post.
    assertEquals(send(s"/task-manager/part-add-comment/$partId", Some("Looks *good*")).statusCode, 200)
    val comments = get(s"/task-view/view/$partId").hcursor.get[List[String]]("commentsHtml").toOption.get
    assert(comments.exists(_.contains("<em>good</em>")), comments.toString)
    // The task was assigned to its creator, so it shows in that user's view.
    assert(get(s"/task-view/user/$UserId").noSpaces.contains("\"Review\""))
    // The markdown endpoint is checked directly, with the same conversion the task view applies.
    assert(send("/markdown/to-html", Some("**bold**")).body.contains("<strong>bold</strong>"))
  }

  test("the task ETL steps SetTaskStatus and ListTasks: a task completed by a chain is listed as completed") {
    val listId = newList("Sprint 5")
    addPart(listId, "Deploy")
    val partId = get(s"/task-manager/part/$listId").asArray.get.head.hcursor.get[String]("_id").toOption.get
    val user   = ambience.module.UserDB.User(UserId, UserId, "t@127.0.0.1", Set.empty, Set("mod-task-lists", "mod-task-manager"), true)
    val steps  = List(
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("task.SetTaskStatus"),
        Json.obj("taskField" -> Json.fromString("taskId"), "fromStatus" -> Json.fromString("NotStarted"), "toStatus" -> Json.fromString("Completed"))),
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("task.ListTasks"), Json.obj("status" -> Json.fromString("Completed"))))
    val out = Elixir.get[ambience.api.ChainRunner].runChain(user, "tasks", steps, monix.reactive.Observable(Document("taskId" -> partId)))
      .toListL.runSyncUnsafe(30.seconds)
    // Exactly one record is expected; the other tests never complete a task, or do so in other
    // lists.
    assertEquals(out.map(_.get[BsonString]("taskName").get.getValue), List("Deploy"))
    assertEquals(out.head.get[BsonString]("containerName").get.getValue, "Sprint 5")
  }

  test("a task is completed only once its subtasks are completed or cancelled") {
    val listId = newList("Sprint 6")
    addPart(listId, "Release")
    val parentId = get(s"/task-manager/part/$listId").asArray.get.head.hcursor.get[String]("_id").toOption.get
    addPart(listId, "Notes", parentId = parentId)
    // The subtask is listed under the parent's id, not at the list's top level.
    val childId = get(s"/task-manager/part/$listId/$parentId").asArray.get.head.hcursor.get[String]("_id").toOption.get
    val refused = update(listId, parentId, "set-status", Json.fromString("Completed"))
    // The parent's completion is refused with 400, and the body names the blocking subtask by
    // name.
    assertEquals((refused.statusCode, refused.body), (400, "Subtasks Notes are not Completed or Cancelled"))
    assertEquals(update(listId, childId, "set-status", Json.fromString("Completed")).statusCode, 200)
    // Once the subtask is completed, the same update on the parent succeeds.
    assertEquals(update(listId, parentId, "set-status", Json.fromString("Completed")).statusCode, 200)
  }

  test("move a task with its subtask to another task list") {
    val (from, to) = (newList("Backlog"), newList("Sprint 7"))
    addPart(from, "Epic")
    val epicId = get(s"/task-manager/part/$from").asArray.get.head.hcursor.get[String]("_id").toOption.get
    addPart(from, "Story", parentId = epicId)
    // partInfo names the task to move and its current list. containerId is the destination, and an
    // empty parentId places it at the top level there.
    val move = Json.obj("partInfo" -> Json.obj("containerId" -> Json.fromString(from), "partId" -> Json.fromString(epicId)),
      "containerId" -> Json.fromString(to), "parentId" -> Json.fromString(""))
    assertEquals(post("/task-view/move", move).statusCode, 200)
    // The source list is empty afterwards, so the subtask moved with its parent rather than
    // staying behind.
    assertEquals(get(s"/task-manager/part/$from"), Json.arr())
    val tree = get(s"/task-manager/part-tree/$to").noSpaces
    assert(tree.contains("\"Epic\"") && tree.contains("\"Story\""), tree)
  }

  test("the assignees are the holders of mod-task-manager by name, by id and through an enabled role holding its id") {
    cookie
    // The privilege's id is looked up by name and turned into an ObjectId, since users and roles
    // refer to it by id.
    val privilegeId = BsonObjectId(new ObjectId(Elixir.get[UserDB].getPrivilege("mod-task-manager").runSyncUnsafe(10.seconds).get.id))
    // Two role ids: one role stays enabled and the other is disabled, and both grant the same
    // privilege.
    val (enabledRole, disabledRole) = (new ObjectId(), new ObjectId())
    def user(name: String, roles: List[BsonValue], privileges: List[BsonValue]) = Document("name" -> BsonString(name),
      "enabled" -> BsonBoolean(true), "roles" -> BsonArray.fromIterable(roles), "privileges" -> BsonArray.fromIterable(privileges))
    (for {
      roles <- Elixir.get[CodexDB].getAdminCodexCollection("Roles")
      _     <- roles.insertOneT(Document("_id" -> BsonObjectId(enabledRole), "name" -> BsonString("assigners"),
                 "enabled" -> BsonBoolean(true), "privileges" -> BsonArray(privilegeId)))
      _     <- roles.insertOneT(Document("_id" -> BsonObjectId(disabledRole), "name" -> BsonString("former assigners"),
                 "enabled" -> BsonBoolean(false), "privileges" -> BsonArray(privilegeId)))
      users <- Elixir.get[CodexDB].getAdminCodexCollection("Users")
      _     <- users.insertOneT(user("tina", Nil, List(privilegeId)))
      // One user holds the privilege id directly, one only through the enabled role, and one only
      // through the disabled role.
      _     <- users.insertOneT(user("vic", List(BsonObjectId(enabledRole)), Nil))
      _     <- users.insertOneT(user("walt", List(BsonObjectId(disabledRole)), Nil))
    } yield ()).runSyncUnsafe(10.seconds)
    val assignees = get("/task-view/assignees").as[List[String]].toOption.get
    // The session user holds the privilege by name, the next user by id and the third through the
    // enabled role, so all three are expected. The user whose role is disabled must be absent.
    assert(List(UserId, "tina", "vic").forall(assignees.contains) && !assignees.contains("walt"), assignees)
  }
}
