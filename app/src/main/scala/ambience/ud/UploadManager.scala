/*
 * Manages upload records stored per owner and keyed by UUID strings. get returns an owned record
 * as circe JSON. add stamps the creation and modification times before the parent stores the
 * record. delete matches the record by owner and by a category_name key, then applies deleteAction
 * through an update.
 */
package ambience
package ud

import ambience.framework.DocumentManager2
import ambience.framework.UUIDDocumentManager2
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.and

class UploadManager extends UUIDDocumentManager2 with UDManager with LoggingHelper2 {
  import DocumentManager2._
  import UUIDDocumentManager2._
  import Util.now

  override def get(user: User, uuid: String): Task[Option[Json]] = {
    cltn
      .findOneO(and(owner(user), Filters.eq("_id", BsonString(uuid))))
      .headOptionL
      .map { docOpt =>
        for {
          doc  <- docOpt
          // A record that fails to parse is returned as None, the same as a missing one.
          json <- parse(doc.toJson).toOption
        } yield json
      }
  }

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    log.info(s"inserting $key")
    // A single timestamp serves both fields, so a new record has equal created and lastModified
    // values.
    val n       = now()
    val newDoc2 = doc.updated("created" -> BsonDateTime(n), "lastModified" -> BsonDateTime(n))
    super.add(user, key, newDoc2)
  }

  def delete(user: User, category: String, name: String): Task[LogMessage] = {
    // The key joins its parts with an underscore, so category "img" and name "a.png" match
    // "img_a.png".
    val cn = Filters.eq(uniqueKey, BsonString(s"${category}_$name"))
    // The update count is ignored, so a call that matches nothing still yields LogMessage.None;
    // only a thrown error becomes ErrorEx.
    cltn
      .updateOneT(and(cn, UUIDDocumentManager2.owner(user)), deleteAction(uniqueKey))
      .map(_ => LogMessage.None)
      .onErrorRecover { case ex => LogMessage.ErrorEx("Delete failed for:" + category + "_" + name, ex) }
  }
}
