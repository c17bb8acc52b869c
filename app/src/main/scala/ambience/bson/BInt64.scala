/*
 * Wraps a 64-bit Long; same underlying type as BDateTime, yet never interchangeable.
 */
package ambience.bson

final case class BInt64 (value: Long  ) extends AnyVal
