/*
 * Value class wrapping an object id string, usually unboxed at runtime.
 */
package ambience
package bson

final case class BObjectId(value: String) extends AnyVal
