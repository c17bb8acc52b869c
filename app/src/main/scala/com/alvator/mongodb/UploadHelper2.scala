package com.alvator.mongodb

import ambience.framework.UUIDDocumentManager2
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Projections}

/** UploadHelper for UUIDDocumentManager2s: Overwrite first deletes the document holding the name (if the user may). */
object UploadHelper2 {
  final case class KeyData(_id: String, owner: String)

  def findDocument(manager: UUIDDocumentManager2, name: String): Task[Option[KeyData]] =
    manager.cltn.findO(Filters.eq(manager.uniqueKey, BsonString(name)), FindOptions.projections(Projections.include("_id", "owner")))
      .firstOptionL
      .map(_.flatMap { doc =>
        for {
          id    <- doc.get[BsonString]("_id").map(_.getValue)
          owner  = doc.get[BsonString]("owner").map(_.getValue).getOrElse("")
        } yield KeyData(id, owner)
      })

  /** LogMessage.None when nothing holds the name or it was deleted. */
  def handleDeleteBeforeUpload(manager: UUIDDocumentManager2, user: User, name: String): Task[LogMessage] =
    findDocument(manager, name).flatMap {
      case Some(keyData) => manager.delete(user, keyData._id)
      case None          => Task.now(LogMessage.None)
    }
}
