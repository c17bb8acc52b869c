/*
 * Accepts uploaded record-editor JSON for the record-editor collection. Each upload first goes
 * through Migration.handlePreviousJson and then through the inherited SafeUploadHandler logic.
 * This object supplies that logic with a content check and an audit hook filed under the
 * record-editors component.
 */
package ambience.recordeditor.manager

import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request, Result}
import ambience.framework.SafeUploadHandler
import ambience.module.UserDB.User
import ambience.recordeditor.RecordEditorManagementModule.*
import ambience.recordeditor.migration.Migration
import com.alvator.api.AuditAPI
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto.*
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler:
  val cltnT: Task[CodexCollection] = Collections.recordEditorsT
  lazy val component = AuditAPI.Component("record-editors", "main")

  // Older record-editor JSON is migrated before the standard upload handling.
  override def handleUpload(
      user: User,
      json: Json,
      optName: Option[String],
      overwrite: Boolean
  ): Task[Result] =
    super.handleUpload(user, Migration.handlePreviousJson(json), optName, overwrite)

  /**
   * Decodes the JSON as RecordEditorManagementUploadStructure. A decoding error becomes the Left
   * through decodingFailed; otherwise the Right carries the _id wrapped as a BsonString, plus the
   * name.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[RecordEditorManagementUploadStructure]
      .left.map { err => decodingFailed("record-editor", err) }
      .map { dus => ExtractedInfo(BsonString(dus._id), dus.name) }

  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component, request, result)
