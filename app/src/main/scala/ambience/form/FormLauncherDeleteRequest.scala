/*
 * Holds three string ids: a form, a workflow and a workflow instance.
 */
package ambience.form

final case class FormLauncherDeleteRequest(formId: String, workflowId: String, workflowInstanceId: String)
