package ambience.codex

import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFindOptions.{projections, Retain}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** An upload with Overwrite first deletes the document already holding its name (if the user may). */
object UploadHelper {
  final case class KeyData(_id: String, owner: String)

  def findDocument(manager: UUIDDocumentManager, name: String): Task[Option[KeyData]] =
    manager.cltnT.flatMap(_.findO(CodexFilter.Eq(manager.uniqueKey, BsonString(name)), projections(Retain("_id", "owner"))).firstOptionL)
      .map(_.flatMap { doc =>
        for {
          id    <- doc.get[BsonString]("_id").map(_.getValue)
          owner  = doc.get[BsonString]("owner").map(_.getValue).getOrElse("")
        } yield KeyData(id, owner)
      })

  /** LogMessage.None when nothing holds the name or it was deleted. */
  def handleDeleteBeforeUpload(manager: UUIDDocumentManager, user: User, name: String): Task[LogMessage] =
    findDocument(manager, name).flatMap {
      case Some(keyData) => manager.delete(user, keyData._id)
      case None          => Task.now(LogMessage.None)
    }
}
