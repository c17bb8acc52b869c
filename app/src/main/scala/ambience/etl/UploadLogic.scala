/*
 * Adapts the shared upload handler to ETL chainsets by checking that uploaded JSON decodes as a
 * chainset and auditing each upload under the etl main component.
 */
package ambience
package etl

import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler._
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.LogMessage
import org.mongodb.scala.bson.BsonString
import io.circe._
import monix.eval._
import scala.util._

object UploadLogic extends framework.SafeUploadHandler {
  import ETLCollections._
  
  lazy val cltnT = chainsetsCltnT
  lazy val component = Component("etl", "main")
  
  /**
   * A successful decode yields the chainset id and name; a failure returns an already-completed
   * error Result with an empty first field.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    ETLChainSet.fromJson(json) match {
      case Success(cs) =>
        Right(ExtractedInfo(BsonString(cs._id), cs.name))

      case Failure(err) =>
        Left(Task.now(Result("", LogMessage.Error("Can't decode chainset: " + err))))
    }
  }

  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component, request, result)
}
