/*
 * Gives a String its own value-class type, kept apart from plain strings.
 */
package ambience.apieditor

final case class APIName( value: String ) extends AnyVal
