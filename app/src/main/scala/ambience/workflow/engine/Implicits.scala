/*
 * Converts each api workflow identifier wrapper into the matching workflow model type by
 * rewrapping its value, so that api ids can be passed wherever model ids are expected.
 */
package ambience.workflow.engine

import ambience.{api=>ambit}
import _root_.{workflow=>wf}

object Implicits {

  object Model {
    import language.implicitConversions
    
    /**
     * These conversions only apply once Model's members are imported.
     */
    implicit def toWorkflowId(id:ambit.Workflow.WorkflowId):wf.model.WorkflowId         = wf.model.WorkflowId(id.value)
    implicit def toStateMachineId(id:ambit.Workflow.StateMachineId):wf.model.StateMachineId = wf.model.StateMachineId(id.value)
    implicit def toWFEvent(id:ambit.Workflow.EventName):wf.model.EventName           = wf.model.EventName(id.value)
    implicit def toWorkflowInstanceId(id:ambit.Workflow.WorkflowInstanceId):wf.model.WorkflowInstanceId = wf.model.WorkflowInstanceId(id.value)

  }
  
}
