/*
 * Immutable value pairing a circe JSON filter with a boolean reverse flag.
 */
package ambience.logviewer

import io.circe.Json

final case class LogRequest(filter: Json, reverse: Boolean)
