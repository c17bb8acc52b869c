/*
 * Immutable case class bundling an id, a new property name and a master string, with value-based
 * equality.
 */
package ambience.i18n.common

final case class AddProperty(id: String, name: String, master: String)
