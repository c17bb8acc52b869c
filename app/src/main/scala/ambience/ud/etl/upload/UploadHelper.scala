/*
 * Stores an uploaded file as a user's document. upload first deletes any document with the same
 * category and trimmed filename when overwrite is set, then doUpload wraps the bytes and metadata
 * in an UploadInfo and writes it through the shared Store with the upload document manager.
 */
package ambience.ud.etl.upload

import ambience.framework.UUIDDocumentRoute2
import ambience.module.UserDB.User
import ambience.ud.etl.upload.Upload.{ByteInfo, Info}
import ambience.ud.store.Store
import ambience.ud.{UploadManager, UploadModule, Util}
import com.alvator.arch.{FullDataBytes, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task

object UploadHelper extends LoggingHelper2 {

  lazy val docManager: UploadManager = new UploadManager
  lazy val docRoute: UUIDDocumentRoute2 = new UUIDDocumentRoute2(docManager, "mod-upload")
  lazy val store: Store = Store()

  def upload(info: Info, byteInfo: ByteInfo, user: User): Task[Either[LogMessage, Json]] = {
    if (info.overwrite) {
      // Remove the existing document first; only upload if the delete reported no problem
      docManager.delete(user, info.category, byteInfo.filename.trim).flatMap {
        case LogMessage.None => doUpload(user, info, byteInfo)
        case err => Task.now(Left(err))
      }
    } else doUpload(user, info, byteInfo)
  }

  private def doUpload(user: User, info: Info, byteInfo: ByteInfo): Task[Either[LogMessage, Json]] = {
    // Trimmed the same way as in the overwrite delete, so the deleted document and the written one
    // share a name.
    val filename: String = byteInfo.filename.trim
    val bytes: Array[Byte] = byteInfo.bin.getData
    val uploadInfo: UploadModule.UploadInfo =
      // The trimmed filename fills both name fields, description and category pass through
      // Util.safeString, and size is the byte count.
      UploadModule.UploadInfo(
        filename,
        Util.safeString(info.description),
        Util.safeString(info.category),
        info.roles,
        false,
        bytes.length,
        FullDataBytes(bytes),
        filename,
        Some(byteInfo.mimeType)
      )
    store.write(user, docManager, uploadInfo)
  }
}
