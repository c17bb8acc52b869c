/*
 * Defines monocle optics over workflow JSON documents, covering top-level fields such as ids,
 * time, unit and the elx sections. It also provides lenses that focus one entry of the states
 * array by its stateMachineId or by its name. Each of these lenses pairs a private finder with a
 * private setter, and both use isSmId or isSmName as the matching rule.
 */
package ambience.workflow.engine

import _root_.workflow.model.StateMachineId
import com.alvator.json.JsonLens
import io.circe.Json
import monocle._

object JsonLenses {

  val IdLens: Optional[Json, String] = JsonLens.root._id.string
  val WFIdLens: Optional[Json, String] = JsonLens.root.workflowId.string
  val SMIdLens: Optional[Json, String] = JsonLens.root.stateMachineId.string
  val SMNameLens: Optional[Json, String] = JsonLens.root.name.string
  val StatesLens: JsonLens = JsonLens.root.states
  
  // Focus on the entry of the "states" array whose stateMachineId matches; setting replaces that entry
  private def findStateById(id:String)(json:Json):Option[Json] = JsonLens.root.states.arr.getOption(json) flatMap {_.find(isSmId(id))}
  /**
   * Every matching entry is replaced, while findStateById returns only the first one; a document
   * without a states array comes back unchanged.
   */
  private def setStateById(id:String)(newState:Json)(json: Json):Json = JsonLens.root.states.arr.modify(
    _ map { state => if (isSmId(id)(state)) newState else state }
  )(json)
  
  /**
   * With states [{stateMachineId:"a"},{stateMachineId:"b"}], id "a" gets the first entry and
   * setting replaces it.
   */
  def SMStateLens(id:StateMachineId): JsonLens = JsonLens(Optional(findStateById(id.value))(setStateById(id.value) _))

  // Focus on the entry of the "states" array whose name matches; setting replaces that entry
  private def findStateByName(name:String)(json:Json):Option[Json] = JsonLens.root.states.arr.getOption(json) flatMap {_.find(isSmName(name))}
  private def setStateByName(name:String)(newState:Json)(json: Json):Json = JsonLens.root.states.arr.modify(
    _ map { state => if (isSmName(name)(state)) newState else state }
  )(json)

  def SMStateByNameLens(name:String):JsonLens = JsonLens(Optional(findStateByName(name))(setStateByName(name) _))

  val EdgesLens: JsonLens = JsonLens.root.edges
  val NodeIdLens: Optional[Json, Int] = JsonLens.root.nodeId.int
  
  /**
   * Returns false when stateMachineId is missing or is not a string, so such entries never match.
   */
  def isSmId(id:String)(json:Json): Boolean = SMIdLens.getOption(json) contains id
  def isSmName(name:String)(json:Json): Boolean = SMNameLens.getOption(json) contains name

  val TimeLens: Optional[Json, Long] = JsonLens.root.time.long
  val UnitLens: Optional[Json, String] = JsonLens.root.unit.string
  val HistoryLens: Optional[Json, Vector[Json]] = JsonLens.root.elxHistory.arr
  val PrivateLens: Optional[Json, Json] = JsonLens.root.elxPrivate.json
  val PublicLens: Optional[Json, Json] = JsonLens.root.elxPublic.json
  val RedirectLens: Optional[Json, Json] = JsonLens.root.elxRedirect.json
  val EventLens: Optional[Json, Json] = JsonLens.root.elxEvent.json
}
