/*
 * Groups two lists of id-name pairs, kept separately for forms and workflows.
 */
package ambience.kanban

final case class FormAndWorkflowChoices(forms: List[Choice], workflows: List[Choice])

final case class Choice(id: String, name: String)
