/*
 * Bundles source, form and workflow identifiers and names with the column names requested.
 */
package ambience.form

final case class FormSelectRequest(
    sourceId: String,
    formId: String,
    formName: String,
    workflowId: String,
    workflowName: String,
    columns: List[String]
)
