/*
 * Handles download requests for the page collection. It reads a file name, an extension and a JSON
 * list of ids from form items. One page is served through SingleDownload and several through
 * PageBulkDownload, both limited by the user's read-access filter. Each download's result action
 * is appended to the audit log before its response is returned.
 */
package ambience
package cms
package management
package pages

import ambience.cms.management.groups.GroupsManager
import ambience.codex.SingleDownload
import ambience.gravity.GravityHelper._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import io.circe.parser._

class PageBulkRoute(
    groupsManager: GroupsManager
) extends CMSBulkRoute(CMSManagementModule.id, Collections.pagesT)
    with LoggingHelper2 {

  override def download(user: User): Handler =
    formItems(
      "filename",
      "extension",
      "ids"
    ) {
      (filename: String, extension: String, ids: String) => _ =>
        log info s"${user.name} download $ids as $filename"
        // Ids are deduplicated and sorted first, so '["a","a"]' counts as one id and takes the
        // single-page branch.
        val either = decode[List[String]](ids).map(_.distinct.sorted)
        either match {
          case Left(_) =>
            BadRequestResponseT("Can't parse ids")
          case Right(Nil) =>
            BadRequestResponseT("No ids selected")
          case Right(id :: Nil) =>
            // A leading dot is dropped from the extension, so '.pdf' and 'pdf' select the same
            // format.
            SingleDownload(Collections.pagesT,
                           extension.stripPrefix(".").trim,
                           userReadAccessFilter(user),
                           stringToId(id))(nameField).map {
              result =>
                auditAppender append AuditMessage(user.name,
                                                  auditComponent,
                                                  result.action)
                result.response
            }
          // This branch handles two or more distinct ids. The archive name is the trimmed filename
          // plus '.zip', and the ids are turned into a set through stringToId.
          case Right(idList) =>
            AuditAPI.Success.bulk(idList,
                                  "bulk-download",
                                  Some(filename.trim + ".zip"))
            PageBulkDownload(
              user,
              Collections.pagesT,
              groupsManager,
              extension.stripPrefix(".").trim,
              userReadAccessFilter(user),
              filename.trim,
              idList
                .map(id => stringToId(id))
                .toSet,
              nameField)
              .map { result =>
                auditAppender append AuditMessage(user.name,
                                                  auditComponent,
                                                  result.action)
                result.response
              }
        }
    }
}
