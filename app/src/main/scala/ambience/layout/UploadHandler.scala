/*
 * Adapts the shared SafeUploadHandler flow to layouts: uploaded JSON must decode as a LayoutFile,
 * and audit entries are tagged with the layout component.
 */
package ambience.layout

import ambience.framework.SafeUploadHandler._
import ambience.framework._
import cats.syntax.all._
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
  lazy val cltnT: Task[CodexCollection] = Collections.LayoutsT
  lazy val component: Component = Component("layout", "main")

  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[LayoutFile] match {
      // Only the _id, wrapped as a BSON string, and the name are kept from the decoded layout.
      case Right(value) => Right(ExtractedInfo(BsonString(value._id), value.name))
      case Left(err)    => Left(decodingFailed("layout", err))
    }

  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component)(request, result)
}
