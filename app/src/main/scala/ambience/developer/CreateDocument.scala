/*
 * Immutable value holding a database name, cltnName and a document as plain text.
 */
package ambience.developer

final case class CreateDocument(dbName: String, cltnName: String, doc: String)
