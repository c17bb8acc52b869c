/*
 * Overrides the bulk download handler: it reads the filename, extension and ids form fields,
 * decodes ids as a JSON string list and picks the single or bulk download path by how many
 * distinct ids remain. Both download paths append an audit message with the result's action before
 * returning the result's response.
 */
package ambience.ud

import ambience.codex.BulkRoute
import ambience.gravity.GravityHelper._
import com.alvator.api.AuditAPI._
import com.alvator.codex.CodexCollection
import com.alvator.gravity.Gravity._
import io.circe.parser._
import monix.eval.Task

class UDBulkDownloadRoute(moduleId: String, cltnT: Task[CodexCollection])
  extends BulkRoute(moduleId: String, cltnT: Task[CodexCollection]) {
  import ambience.module.UserDB._

  override def download(user: User): Handler = formItems (
    "filename", "extension", "ids"
  ) {
    (filename: String, extension: String, ids: String) => (_) => {
      log.info(s"${user.name} download $ids as $filename")

      // Deduplicating first means ["a","a"] collapses to ["a"] and takes the single-file path.
      decode[List[String]](ids).map(_.distinct.sorted) match {
        case Right(Nil)           => BadRequestResponseT("No ids selected")

        case Right(id::Nil) =>
          UDSingleDownload(user, stringToId(id)).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }

        case Right(idList) =>
          UDBulkDownload(user, filename.trim, idList.map(stringToId).toSet).map { result =>
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          }

        // Invalid JSON, or JSON that is not a list of strings, lands here.
        case Left(_) => BadRequestResponseT("Can't parse ids")
      }
    }
  }
}
