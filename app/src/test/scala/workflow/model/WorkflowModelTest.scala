/*
 * Decodes a workflow as the designer saves it, using circe's automatic derivation, and checks the
 * model values. It then checks that encoding gives back the same JSON. The saved text writes
 * stateType and superState as null and leaves out absent guards, events and actions, so the round
 * trip passes only if the encoders follow the same convention.
 */
package workflow.model

import brarotra.NodeId
import io.circe.generic.auto._
import io.circe.parser.parse
import io.circe.syntax._

class WorkflowModelTest extends munit.FunSuite {

  // As the designer saves it: stateType/superState always written, absent guard/event/actions left out.
  val saved = """{
    "_id": "wf1", "name": "Leave request", "owner": "ann", "database": "main", "collection": "leave",
    "chainsetId": "cs1",
    "stateMachines": [{
      "id": "sm1", "name": "Main", "initZoom": 75,
      "graph": {
        "serialId": 3,
        "nodes": [
          {"id": 1, "label": "Start", "stateType": {"Start": {}}, "superState": null},
          {"id": 2, "label": "Review", "stateType": null,
           "onEntry": {"ETLChainAction": {"chainName": "notify"}},
           "onAfter": {"name": "timeout", "timeInfo": {"days": 2}}, "superState": null},
          {"id": 3, "label": "Done", "stateType": {"Stop": {}}, "superState": null}
        ],
        "edges": [
          {"id": 1, "from": 1, "to": 2, "label": "Submit"},
          {"id": 2, "from": 2, "to": 3, "label": "Approve",
           "guard": {"ETLChainCondition": {"chainName": "check"}}, "event": "approve",
           "onTransition": {"ScriptAction": {"script": "x = 1"}}}
        ]
      }
    }]
  }"""

  test("a workflow saved by the designer reads into the model and writes back the same JSON") {
    val json = parse(saved).toOption.get
    // fail throws, so on a decoding error the test stops with circe's message; otherwise wf is the
    // decoded Workflow.
    val wf   = json.as[Workflow].fold(e => fail(e.toString), identity)
    val sm   = wf.stateMachines.head

    // initZoom 75 decodes to the Zoom75 value.
    assertEquals(sm.initZoom, Zoom75)
    // A null stateType reads as None, and the objects {"Start": {}} and {"Stop": {}} name the case
    // objects.
    assertEquals(sm.graph.nodes.map(_.stateType), Vector(Some(Start), None, Some(Stop)))
    assertEquals(sm.graph.nodes(1).onEntry, Some(ETLChainAction("notify")))
    val approve = sm.graph.edges(1)
    // Edge endpoints are plain numbers in the JSON and NodeId values in the model.
    assertEquals((approve.from, approve.to), (NodeId(2), NodeId(3)))
    assertEquals(approve.guard, Some(ETLChainCondition("check")))
    assertEquals(approve.event, Some(EventName("approve")))
    assertEquals(wf.asJson, json)
  }
}
