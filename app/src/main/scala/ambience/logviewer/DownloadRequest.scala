/*
 * Immutable value bundling a MIME type, column names, a circe JSON filter and two boolean flags.
 */
package ambience.logviewer

import io.circe.Json

final case class DownloadRequest(mimeType: String, columns: List[String], filter: Json, reverse: Boolean, limit: Boolean)
