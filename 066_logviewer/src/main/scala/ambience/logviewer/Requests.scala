package ambience
package logviewer

import io.circe.Json

/** A query of a log viewer: the MongoDB filter, newest first when reverse. */
final case class LogRequest(filter: Json, reverse: Boolean)

/** A download of a log viewer: the query, whether the find-limit applies, the columns and the mime type (text/csv or application/json). */
final case class DownloadRequest(filter: Json, reverse: Boolean, limit: Boolean, columns: List[String], mimeType: String)
