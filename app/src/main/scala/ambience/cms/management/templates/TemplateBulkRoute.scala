/*
 * Serves template downloads to a user by parsing the ids form field as a JSON string list, then
 * removing duplicates and sorting it. One id gives a single-file download and several give one zip
 * archive. Both paths apply the user's read-access filter and log the result's action to the audit
 * log before returning its response.
 */
package ambience.cms.management.templates

import ambience.cms.Collections
import ambience.cms.management.{CMSBulkRoute, CMSManagementModule}
import ambience.codex.SingleDownload
import ambience.gravity.GravityHelper.formItems
import ambience.module.UserDB
import com.alvator.api.AuditAPI.{AuditMessage, Success}
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.BadRequestResponseT
import com.alvator.arch.LoggingHelper2
import io.circe.parser.decode

class TemplateBulkRoute extends CMSBulkRoute(CMSManagementModule.id, Collections.templatesT)
  with LoggingHelper2 {
  override def download(user: UserDB.User): Gravity.Handler =
    formItems("filename", "extension", "ids") { (filename, extension, ids) =>
      _ => {
        log.info(s"${user.name} download $ids as $filename")
        // Duplicates are dropped before the count is checked, so ["a","a"] takes the single-file
        // path.
        decode[List[String]](ids).map(_.distinct.sorted) match {
          case Right(Nil)        => BadRequestResponseT("No ids selected")
          case Right(head :: Nil) =>
            SingleDownload(Collections.templatesT,
              extension.stripPrefix(".").trim, userReadAccessFilter(user), stringToId(head), nameField)
              .map{ result =>
                auditAppender.append(AuditMessage(user.name, auditComponent, result.action)); result.response}
          case Right(idList)     =>
            Success.bulk(idList, "bulk-download", Some(s"${filename.trim}.zip"))
            // An extension of ".pdf" becomes "pdf".
            TemplateBulkDownload(user, Collections.templatesT, extension.stripPrefix(".").trim,
              userReadAccessFilter(user), filename.trim, idList.map(stringToId).toSet, nameField)
              .map{ result =>
                auditAppender.append(AuditMessage(user.name, auditComponent, result.action)); result.response}
          // Reached by any ids value that is not a JSON list of strings, such as a bare number.
          case Left(_)           => BadRequestResponseT("Can't parse ids")
        }
      }
    }

}
