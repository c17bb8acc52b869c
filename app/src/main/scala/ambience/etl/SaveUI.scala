/*
 * Pairs a step position with results kept as untyped circe Json.
 */
package ambience.etl

import io.circe.Json

final case class SaveUI(stepPos: ETLStepPosition, results: Json)
