/*
 * Pairs an id with property names held in a Set, so duplicates are dropped and insertion order is
 * not kept.
 */
package ambience.i18n.common

case class DeleteProperties(id: String, propertyNames: Set[String])
