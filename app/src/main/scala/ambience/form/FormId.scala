/*
 * Wraps a form id string in a value class, usually avoiding allocation.
 */
package ambience.form

final case class FormId(value: String) extends AnyVal
