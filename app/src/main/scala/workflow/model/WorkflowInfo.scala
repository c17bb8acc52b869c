/*
 * Groups a workflow's id and name with its instance database, instance collection and chainset id
 * in one record.
 */
package workflow.model

case class WorkflowInfo(
                         workflowId: WorkflowId,
                         workflowName: WorkflowName,
                         db: WorkflowInstanceDB,
                         collection: WorkflowInstanceCollection,
                         chainsetId: WorkflowChainsetId
                       )
