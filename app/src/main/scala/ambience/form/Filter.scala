/*
 * Holds one filter condition as three plain strings.
 */
package ambience
package form

final case class Filter(field: String, op: String, value: String)
