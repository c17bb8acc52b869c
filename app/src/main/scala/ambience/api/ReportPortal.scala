/*
 * Keeps a finished report for a user: add takes the report's file name, length, MIME type and
 * content, and returns its new content id or a message to log.
 */
package ambience.api

import ambience.arch.TELM
import ambience.module.UserDB.User
import com.alvator.arch.MimeType

/** Keeps finished reports for their users. */
trait ReportPortal {
  def add(user: User, record: ReportPortal.AddRecord): TELM[ReportPortal.ContentId]
}

object ReportPortal {
  final case class ContentId(value: String)

  final case class AddRecord(filename: String, length: Long, mimeType: MimeType, content: BinaryStore.Content)
}
