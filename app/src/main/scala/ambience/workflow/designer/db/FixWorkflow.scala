/*
 * Upgrades stored workflow JSON to the current layout. doFix first stamps the version and the
 * access roles, then either wraps a legacy single "stateMachine" graph as the only entry of
 * "stateMachines" under a fresh UUID, or repairs each existing state machine. Every machine's
 * graph nodes go through fixNode, which rewrites "onAfter" into the name/timeInfo form. Top-level
 * fields missing from the input are filled from coreJSONStructure.
 */
package ambience.workflow.designer.db

import com.alvator.coredata.JsonProcessor.{Extend, Default, JsonPath, run}
import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.Json._

object FixWorkflow {

  object OldLenses {
    val TimeMsLens    = JsonLens.root.timeMs.long
    val TimeLens      = JsonLens.root.time.long
    val NodesLens     = JsonLens.root.stateMachine.nodes.arr
    val StateMachineLens = JsonLens.root.stateMachine.json
    val EvtLens       = JsonLens.root.evt.string
  }

  def doFix(json: Json): Json = {
    // Moves an old single "stateMachine" graph into "stateMachines", or fixes the existing state machines
    def fix(json: Json): Json =
      OldLenses.StateMachineLens.getOption(json) match {
        case Some(sm) =>
          // The id is random, so fixing the same legacy document twice yields different ids.
          val id = java.util.UUID.randomUUID.toString
          val json1 =
            Json.obj("id" -> Json.fromString(id),
                     "name" -> Json.fromString("Main"),
                     "initZoom" -> Json.fromInt(100),
                     "graph" -> sm)
          val wfJson = fixStateMachine(json1)
          // In circe's deepMerge the argument wins, so the input's own values override these
          // defaults and only absent keys are filled.
          val merged = coreJSONStructure.deepMerge(json)
          // Any "stateMachines" already present is replaced, not appended to.
          val m2 = JsonLens.root.stateMachines.arr.replace(Vector(wfJson))(merged)
          // Dropping the old key means running doFix again on the result takes the None branch.
          m2.mapObject({
            _ remove "stateMachine"
          })
        case None =>
          val merged = coreJSONStructure.deepMerge(json)
          val arr = StateMachinesLens.getOption(merged).getOrElse(Vector()) map fixStateMachine
          StateMachinesLens.replace(arr)(merged)
      }

    // Version and access are set before the state machines are handled.
    val j2 = fixAccess(fixVersion(json))
    fix(j2)
  }

  def fixVersion (json: Json): Json = {
    val a = Extend(None, "version", fromString("2.0"))
    run(a)(json)
  }

  def fixAccess (json: Json): Json = {
    val a = Default(Some(JsonPath("access")), "roles", fromValues(List[Json]()))
    run(a)(json)
  }

  val OnAfterLens     = JsonLens.root.onAfter.json
  val Time2Lens       = JsonLens.root.timeInfo.time.long
  val EvtNameLens     = JsonLens.root.name.string
  val UnitLens        = JsonLens.root.unit.string
  /**
   * Reads "graph.nodes", matching the "graph" key that fix wraps a legacy machine under.
   */
  val NodesLens       = JsonLens.root.graph.nodes.arr
  val StateMachinesLens = JsonLens.root.stateMachines.arr

  val coreJSONStructure =
    Json.obj(
      "version"      -> fromString("2.0"),
      "name"         -> fromString(""),
      "database"     -> fromString(""),
      "collection"   -> fromString(""),
      "chainsetId"   -> fromString(""),
      "owner"        -> fromString(""),
      "enabled"      -> fromBoolean(true),
      "keywords"     -> fromValues(List.empty),
      "access"       -> Json.obj(
        "roles" -> fromValues(List.empty)
      ),
      "stateMachines"       -> fromValues(List.empty)
    )

  def fixStateMachine(json: Json): Json = {
    val nodes = NodesLens.getOption(json) getOrElse Vector.empty
    val updatedNodes =
      nodes map { (n: Json) => fixNode(n) }
    NodesLens.replace(updatedNodes)(json)
  }

  // Rewrites a node's "onAfter" from the old time/evt fields into the name/timeInfo form
  def fixNode(json: Json): Json = {
    val onAfterJson = OnAfterLens.getOption(json) map { j =>
      (for {
        // Time sources are tried in order: timeMs, then time, then timeInfo.time; e.g. {timeMs: 5,
        // time: 9} gives 5.
        t <- OldLenses.TimeMsLens.getOption(j) orElse OldLenses.TimeLens.getOption(j) orElse Time2Lens.getOption(j)
        e <- OldLenses.EvtLens.getOption(j) orElse EvtNameLens.getOption(j)
        // All three of time, event name and unit must be found; otherwise onAfter is kept
        // unchanged.
        u <- UnitLens.getOption(j)
      } yield updateNode(t, e, u)) getOrElse j
    }
    // Nodes without an onAfter are returned as they were.
    onAfterJson match {
      case Some(oa) => OnAfterLens.replace(oa)(json)
      case None => json
    }
  }

  def updateNode(t: Long, e: String, u: String): Json =
    obj(
      "name" -> fromString(e),
      "timeInfo" -> obj(
        "unit" -> fromString(u),
        "time" -> fromLong(t)
      )
    )
}
