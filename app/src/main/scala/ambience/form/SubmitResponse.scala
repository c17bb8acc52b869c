/*
 * Immutable result record holding a message, a list of error strings, and an optional redirect
 * target.
 */
package ambience.form

final case class SubmitResponse(message: String, errors: List[String], redirect: Option[String])
