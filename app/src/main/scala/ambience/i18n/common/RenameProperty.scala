/*
 * Plain data holder pairing an id with propertyName and newName strings.
 */
package ambience.i18n.common

final case class RenameProperty(id: String, propertyName: String, newName: String)
