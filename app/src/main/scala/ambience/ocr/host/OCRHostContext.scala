/*
 * Builds the per-request context for an OCR host by combining the host's JSON holder with the
 * requesting user and language. DefaultOCRHostContext.apply copies the holder's settings and
 * grants edit and upload only when the holder enables them and the user has the matching
 * privilege. It always sets isPreview to false. The resulting case class picks the active
 * collection and renders a JSON substitution object from its fields, exposed through the
 * OCRHostContext trait.
 */
package ambience
package ocr
package host

import com.alvator.webserver.I18N.Language
import io.circe._
import module._
import UserDB.User

import OCRHostLoader.Context

object DefaultOCRHostContext {
  def apply (host: OCRHost, holder: HostJsonHolder)(cxt: Context) = {
    val hostId            = holder.id
    val privilege         = holder.privilege

    val path              = holder.path
    val title             = holder.title
    val collection        = holder.collection
    val previewCollection = holder.previewCollection

    // A flag is true only when the holder allows it and the user's privileges contain the matching
    // name. For example, holder.canEdit true but no mod-ocr-edit privilege gives false, and
    // holder.canUpload false gives false whatever the privileges.
    val canEdit           = if (holder.canEdit)   (cxt.user.privileges contains "mod-ocr-edit")   else false
    val canUpload         = if (holder.canUpload) (cxt.user.privileges contains "mod-ocr-upload") else false
    val isPreview         = false
    val hasUserAction          = holder.hasUserAction
    val dpi               = holder.dpi
    val expireTempWFIAfter = holder.expireTempWFIAfter

    val ocrHolder         = holder.ocr
    val userActionHolder  = UserActionJsonHolder (holder.userAction)

    new DefaultOCRHostContext (hostId, cxt.user, cxt.lang, privilege, 
                               host, path, title, collection, previewCollection,
                               canEdit, canUpload, isPreview, 
                               hasUserAction, dpi, expireTempWFIAfter, 
                               ocrHolder, userActionHolder
                              ) 
  }
}

final case class DefaultOCRHostContext (
  hostId:         String, 
  user:           User, 
  lang:           Language, 
  privilege:      String,
  host:           OCRHost, 
  path:           String,
  title:          String,
  collection:     String,
  previewCollection: String,
  canEdit:        Boolean, 
  canUpload:      Boolean, 
  isPreview:      Boolean,
  userAction:          Boolean,
  dpi:            Int,
  expireTempWFIAfter: Int,
  ocrHolder:      OCRJsonHolder,
  userActionJsonHolder: UserActionJsonHolder
  ) extends OCRHostContext {
    /**
     * Preview contexts read previewCollection. The factory sets isPreview to false, so collection
     * is used unless a copy sets isPreview to true.
     */
    val collectionName = if (isPreview) previewCollection else collection

    def buildSubstitution = Json.obj (
      "hostId"        -> Json.fromString (hostId),
      "path"          -> Json.fromString (path), 
      "title"         -> Json.fromString (title),
      "userAction"         -> Json.fromBoolean (userAction),
      "canUpload"     -> Json.fromBoolean (if (isPreview) false else canUpload),
      "canEdit"       -> Json.fromBoolean (if (isPreview) false else canEdit),
      "isPreview"     -> Json.fromBoolean (isPreview),
      "dpi"           -> Json.fromInt    (dpi),
      "userActionObj"      -> userActionJsonHolder.json
    )
}

trait OCRHostContext {
  def hostId:         String
  def user:           User
  def lang:           Language
  def privilege:      String
  def host:           OCRHost
  def isPreview:      Boolean
  def canUpload:      Boolean
  def canEdit:        Boolean
  def dpi:            Int
  def expireTempWFIAfter: Int
  def userAction:          Boolean
  def collection:     String
  def previewCollection: String
  def collectionName: String

  def ocrHolder:      OCRJsonHolder
  def userActionJsonHolder: UserActionJsonHolder
}
