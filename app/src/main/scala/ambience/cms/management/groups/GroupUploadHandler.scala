/*
 * Checks uploaded group JSON against a fixed five-field shape, passes the id and name to the
 * shared upload handler, and audits uploads under the cms/groups component.
 */
package ambience
package cms
package management
package groups

import com.alvator.api.AuditAPI

import framework.SafeUploadHandler
import SafeUploadHandler.*

import io.circe.*
import io.circe.generic.auto.*

import monix.eval.Task

import org.mongodb.scala.bson.BsonString

object GroupUploadHandler extends SafeUploadHandler:
  final case class GroupStructure(_id: String, name: String, description: String, owner: String, access: Json)

  val cltnT = Collections.groupsT

  lazy val component = AuditAPI.Component("cms", "groups")

  /**
   * Any missing or mistyped field yields a Left from decodingFailed; on success the _id is wrapped
   * as a BsonString.
   */
  def isValidContent(json: Json) = json.as[GroupStructure]
    .left.map(decodingFailed("group"))
    .map(dus => ExtractedInfo(BsonString(dus._id), dus.name))

  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)
