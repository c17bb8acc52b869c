/*
 * Handles a download form post: it reads the filename and ids fields, decodes ids as a JSON list
 * of strings, then drops duplicates and sorts them. One id goes to ResourceSingleDownload and
 * several go to ResourceBulkDownload, and each result's action is audited before its response is
 * returned.
 */
package ambience.cms.management.resources

import ambience.codex.BulkRoute
import ambience.gravity.GravityHelper.formItems
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.codex.CodexCollection
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler}
import monix.eval.Task
import io.circe.parser.decode

class ResourceBulkDownloadRoute(moduleId: String, cltnT: Task[CodexCollection])
    extends BulkRoute(moduleId, cltnT) {
  override def download(user: User): Handler =
    formItems("filename", "extension", "ids") { (filename, _, ids) => _ =>
      log.info(s"${user.name} download $ids as $filename")
      // Duplicates are dropped before the match, so a request like ["a","a"] becomes a one-element
      // list and takes the single-file path, not the bulk one.
      decode[List[String]](ids).map(_.distinct.sorted) match {
        case Right(Nil) => BadRequestResponseT("No ids selected")
        case Right(head :: Nil) =>
          ResourceSingleDownload(user, stringToId(head)).map(result => {
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          })
        case Right(list) =>
          ResourceBulkDownload(user, filename.trim, list.map(id => stringToId(id)).toSet).map(result => {
            auditAppender.append(AuditMessage(user.name, auditComponent, result.action))
            result.response
          })
        case Left(_) => BadRequestResponseT("Can't parse ids")
      }
    }
}
