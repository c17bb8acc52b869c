package ambience.workflow

import ambience.{SignedInPlatform, TestPlatform}
import ambience.module.Module
import io.circe.Json
import io.circe.parser.parse

/** The program with the given modules, a MongoDB pool "wfdb" (elixir.data.mongodb) on the stand-in for workflow instances, and a signed-in user. */
class WorkflowTestSupport(modules: List[Class[_ <: Module]], privileges: List[String], properties: Map[String, String] = Map.empty)
  extends SignedInPlatform(modules, privileges, Map(
    "elixir.data.mongodb.test.connectionString" -> s"mongodb://127.0.0.1:${TestPlatform.mongoPort}",
    "elixir.data.mongodb.test.database.wfdb"    -> "wfdata") ++ properties) {
  // Start -> Review (on creation), Review -> Done on "approve"
  val StateMachines: Json = parse("""[{
    "id": "sm1", "name": "Main", "initZoom": 100,
    "graph": {
      "serialId": 3,
      "nodes": [
        {"id": 1, "label": "Start", "stateType": {"Start": {}}, "superState": null},
        {"id": 2, "label": "Review", "stateType": null, "superState": null},
        {"id": 3, "label": "Done", "stateType": {"Stop": {}}, "superState": null}
      ],
      "edges": [
        {"id": 1, "from": 1, "to": 2, "label": "Submit"},
        {"id": 2, "from": 2, "to": 3, "label": "Approve", "event": "approve"}
      ]
    }
  }]""").toOption.get

  def nodeId(state: Json): Option[Int] =
    state.hcursor.downField("states").downArray.downField("nodeId").as[Int].toOption

  /** A workflow added in the manager (its instances in the pool database named), its state machine saved by the designer; gives its id. */
  def newWorkflow(name: String, database: String = "wfdb"): String = {
    val added = post("/workflows/add", Json.obj("name" -> Json.fromString(name), "copyFrom" -> Json.fromString(""),
      "database" -> Json.fromString(database), "collection" -> Json.fromString("leave"), "chainsetId" -> Json.fromString("")))
    val id = json(added).hcursor.get[String]("_id").fold(e => throw new AssertionError(added.body), identity)
    val saved = post("/workflow/wf", Json.obj("_id" -> Json.fromString(id), "stateMachines" -> StateMachines))
    assert(saved.statusCode == 201, saved.body)
    id
  }
}
