/*
 * Immutable values that pair a database and collection name with a list of document identifiers,
 * each tagged with an idType.
 */
package ambience.developer

final case class DocIds(dbName: String, cltnName: String, ids: List[DocId])

final case class DocId(idType: String, value: String)
