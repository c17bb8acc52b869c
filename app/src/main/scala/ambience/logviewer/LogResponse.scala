/*
 * Immutable value pairing an Int total with a list of circe JSON records.
 */
package ambience.logviewer

import io.circe.Json

final case class LogResponse(total: Int, records: List[Json])
