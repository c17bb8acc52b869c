package ambience
package cms
package management

import module.UserDB.User
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse

/**
 * POST data-import, form item "file": a zip made by data-export, added as a new group.
 */
trait ImportRoute { this: CMSManagementModule =>

  def importRoute(user: User): Handler = request =>
    request.formItems.get("file") match {
      case Some(f: FileUploadItem) =>
        runImport(user, f.data.bytes).map {
          case Left(msg)  => BadRequestResponse(msg)
          case Right(res) => GravityResponse.json(res)
        }
      case _ => BadRequestResponseT("Can't read file")
    }
}
