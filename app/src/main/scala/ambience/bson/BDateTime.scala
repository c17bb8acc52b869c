/*
 * Gives a raw Long its own date-time type, distinct from BInt64 despite sharing Long.
 */
package ambience.bson

final case class BDateTime(value: Long) extends AnyVal
