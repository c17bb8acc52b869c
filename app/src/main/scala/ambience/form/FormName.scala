/*
 * Wraps a form's name string in a value class, usually avoiding boxing at runtime.
 */
package ambience.form

final case class FormName(value: String) extends AnyVal
