package ambience.adhocreport

import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler._
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** Uploads of `.adhoc-report.json` files (or a zip of them) into the AdHocReport collection. */
object UploadHandler extends SafeUploadHandler {
  lazy val cltnT: Task[CodexCollection] = Collections.adhocReportsT
  lazy val component: Component = Component("adhoc-reports", "main")

  /** Accepted when the report carries a string _id and name. */
  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    val c = json.hcursor
    (for {
      id   <- c.get[String]("_id")
      name <- c.get[String]("name")
    } yield ExtractedInfo(BsonString(id), name)).left.map(decodingFailed("adhoc-report", _))
  }

  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component)(request, result)
}
