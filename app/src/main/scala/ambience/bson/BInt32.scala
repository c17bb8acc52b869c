/*
 * Tags a 32-bit Int as its own type, distinct from BInt64 and plain Int.
 */
package ambience.bson

final case class BInt32 (value: Int   ) extends AnyVal
