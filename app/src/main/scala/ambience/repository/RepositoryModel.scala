package ambience.repository

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

object RepositoryModel {

  /**
   * The reply to a panel action: an alert ("info", "warn" or "error") with its message, the path to
   * show next, and whether the action went through (the browser then closes the panel).
   */
  final case class ActionResult(alertType: String = "", message: String = "", optNewPath: Option[String] = None, close: Boolean = false) {
    def json: Json = this.asJson
  }
}
