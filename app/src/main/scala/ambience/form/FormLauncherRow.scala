/*
 * Pairs a row id with circe JSON values keyed by column name.
 */
package ambience.form

import io.circe._

final case class FormLauncherRow(id: String, columns: Map[String, Json])
