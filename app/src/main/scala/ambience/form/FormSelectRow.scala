/*
 * Holds one row: its id plus JSON column values keyed by column name.
 */
package ambience.form

import io.circe.Json

final case class FormSelectRow(id: String, columns: Map[String, Json])
