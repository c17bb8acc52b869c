/*
 * Groups source, form and workflow ids and names with column names, a matching field and sort
 * order.
 */
package ambience.form

final case class FormLauncherRequest(
    sourceId: String,
    formId: String,
    formName: String,
    workflowId: String,
    workflowName: String,
    columns: List[String],
    matchingField: String,
    sortBy: String,
    sortAscending: Boolean
)
