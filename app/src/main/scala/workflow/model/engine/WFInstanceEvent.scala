/*
 * Pairs an event name with a workflow instance's state held as untyped circe JSON.
 */
package workflow.model.engine

import io.circe.Json
import workflow.model.EventName

case class WFInstanceEvent (evt: EventName, wfiState: Json)
