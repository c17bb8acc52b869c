/*
 * Immutable record holding only a list of error strings, which may be empty.
 */
package ambience.form

final case class ValidateResponse(errors: List[String])
