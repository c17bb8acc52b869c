package ambience.framework

import ambience.module.UserDB.User
import com.alvator.codex.CodexUpdate
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The update that stores an edited document's given fields (those it has; others stay as stored),
 * stamping `lastModified` and `lastModifiedBy` (the user's id).
 */
object UpdateBuilder {
  def codex(fields: List[String])(user: User, doc: Document): CodexUpdate = {
    val sets = fields.flatMap(f => doc.get[BsonValue](f).map(v => CodexUpdate.Set(f, v)))
    CodexUpdate.Combine(sets ++ List(
      CodexUpdate.CurrentTimestamp("lastModified"),
      CodexUpdate.Set("lastModifiedBy", BsonString(user.id))): _*)
  }
}
