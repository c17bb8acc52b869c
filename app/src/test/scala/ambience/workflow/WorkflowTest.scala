/*
 * Tests the workflow modules over HTTP, and the workflow ETL steps through ChainRunner.
 * WorkflowTestSupport supplies the signed-in user, the request helpers, newWorkflow and nodeId.
 * The first test walks one instance from creation through events and checks its stored state and
 * history. The second checks where instances of a main-pool workflow are kept, and the third
 * creates an instance and reads its state back through chains.
 */
package ambience.workflow

import scala.concurrent.duration._

import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** The workflow manager, designer and engine in the running program, used over HTTP by a signed-in user. */
class WorkflowTest extends munit.FunSuite {
  /**
   * Loads the designer and management modules and signs in with the four workflow privileges. The
   * import below brings the support's helpers into scope.
   */
  val wf = new WorkflowTestSupport(
    List(classOf[designer.WFModule], classOf[management.WorkflowModule]),
    List("mod-workflow", "mod-workflow-edit", "mod-workflows", "mod-workflows-edit"))
  import wf._

  test("add a workflow, draw its state machine, create an instance and move it on with an event") {
    val id = newWorkflow("Leave")
    assertEquals(json(get(s"/workflows/data/$id")).hcursor.get[String]("name"), Right("Leave"))
    val loaded = get(s"/workflow/wf?id=$id")
    assertEquals(loaded.statusCode, 200, loaded.body)
    assert(loaded.body.contains("Review"), loaded.body)

    // Creating an instance posts its data, here days set to 3, and the new instance starts at node
    // 2.
    val created = post(s"/workflow/getWFId?wfId=$id", Json.obj("days" -> Json.fromInt(3)))
    assertEquals(created.statusCode, 200, created.body)
    val state = json(created)
    assertEquals(nodeId(state), Some(2), created.body)
    val instanceId = state.hcursor.get[String]("_id").toOption.get

    // The event is sent together with the whole state the previous reply returned.
    val moved = post("/workflow/event", Json.obj("evt" -> Json.fromString("approve"), "wfiState" -> state))
    assertEquals(moved.statusCode, 200, moved.body)
    assertEquals(nodeId(json(moved)), Some(3), moved.body)

    // an event no transition of the current state takes leaves the instance where it is
    val again = post("/workflow/event", Json.obj("evt" -> Json.fromString("approve"), "wfiState" -> json(moved)))
    // The second approve finds no transition at node 3, so the node is unchanged.
    assertEquals(nodeId(json(again)), Some(3), again.body)

    val read = json(get(s"/workflow/engine?wfId=$id&id=$instanceId"))
    assertEquals(nodeId(read), Some(3), read.noSpaces)
    assertEquals(read.hcursor.downField("states").downArray.get[String]("nodeName"), Right("Done"))
    // every event is written to the history, the one no transition took too
    val events = read.hcursor.downField("elxHistory").focus.flatMap(_.asArray).map(_.toList.flatMap(_.hcursor.get[String]("transitionEvent").toOption))
    // The history holds three events: "*" at creation, then both approves.
    assertEquals(events, Some(List("*", "approve", "approve")), read.noSpaces)
    // elxPrivate must be absent from the engine's reply. The cursor's failed flag is true only
    // when the field is missing.
    assert(read.hcursor.downField("elxPrivate").failed, read.noSpaces)
    // the instances at a node are listed by its nodeId
    val atDone = get(s"/workflow/engine?wfId=$id&nodeId=3")
    assertEquals(atDone.statusCode, 200, atDone.body)
    assert(atDone.body.contains(instanceId), atDone.body)
  }

  test("a workflow in the default MongoDB pool (database main) keeps its instances in the program's own database") {
    val id = newWorkflow("Leave in main", "main")
    val created = post(s"/workflow/getWFId?wfId=$id", Json.obj())
    assertEquals(created.statusCode, 200, created.body)
    val instanceId = json(created).hcursor.get[String]("_id").toOption.get
    // The instance is looked up by its _id in the leave collection of the program's own database,
    // and exactly one document must match.
    val stored = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("leave"))
      .findO(Filters.eq("_id", instanceId)).toListL.runSyncUnsafe(10.seconds)
    assertEquals(stored.size, 1)
  }

  test("the workflow ETL steps: CreateInstance, then GetCurrentState names each machine's state") {
    val id = newWorkflow("Leave by chain")
    val runner = Elixir.get[ambience.api.ChainRunner]
    // runChain takes the test user, a chain name, the steps and an Observable of input documents.
    // The one input document yields one created instance.
    val created = runner.runChain(user, "create", List(ChainStep(ChainStepType("workflow.CreateInstance"),
      Json.obj("workflowId" -> Json.fromString(id)))), Observable(Document("days" -> BsonString("2"))))
      .toListL.runSyncUnsafe(30.seconds)
    assertEquals(created.size, 1, created.toString)
    val instanceId = created.head.get[BsonString]("_id").map(_.getValue).getOrElse(fail(created.toString))

    // GetCurrentState is given the names of the fields holding the workflow id and the instance
    // id, not the ids themselves.
    val current = runner.runChain(user, "current", List(ChainStep(ChainStepType("workflow.GetCurrentState"),
      Json.obj("workflowField" -> Json.fromString("workflowId"), "workflowInstanceField" -> Json.fromString("workflowInstanceId")))),
      Observable(Document("workflowId" -> BsonString(id), "workflowInstanceId" -> BsonString(instanceId))))
      .toListL.runSyncUnsafe(30.seconds)
    // elxState maps each machine, here Main, to its state name, and the fresh instance must be at
    // Review.
    assertEquals(current.map(_.toBsonDocument.getDocument("elxState").getString("Main").getValue), List("Review"), current.toString)
  }

}
