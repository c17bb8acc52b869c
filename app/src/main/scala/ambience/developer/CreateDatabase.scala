/*
 * Immutable value holding a database name and cltnName, compared field by field.
 */
package ambience.developer

final case class CreateDatabase(dbName: String, cltnName: String)
