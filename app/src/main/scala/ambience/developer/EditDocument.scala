/*
 * Immutable value that carries one circe JSON document along with its database and collection
 * names.
 */
package ambience.developer

import io.circe.Json

final case class EditDocument(dbName: String, cltnName: String, doc: Json)
