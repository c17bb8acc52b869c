/*
 * Stores and reads comments on task parts in the comments collection. Each comment is a document
 * keyed by a random UUID, holding partId, author name, creation time in epoch milliseconds and
 * text. Loading returns a part's comments oldest first. Editing is allowed only to the author and
 * only within CommentEditExpiry of creation.
 */
package ambience.task.manager

import java.util.UUID

import ambience.module.UserDB.User
import ambience.task.Collections.commentsCltnT
import ambience.task.Comment
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.{And, Eq, Gte}
import com.alvator.codex.CodexFindOptions.{Ascending, sorts}
import com.alvator.codex.CodexUpdate.Set
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonInt64

object CommentsManager extends LoggingHelper2 {

    def loadCommentsT(partId: String): Task[List[Comment]] = {
        val options = sorts(Ascending("when"))

        // Documents lacking any of the four fields, or holding one with the wrong BSON type, are
        // dropped by buildComment rather than failing the load.
        commentsCltnT
            .flatMap(_.findO(Eq("partId", BsonString(partId)), options).toListL)
            .map(_.flatMap(buildComment))
    }

    // the update is configured to filter and update -- if the user isn't the owner for instance,
    // the update simply won't take place, and the same error is reported for every such case

    def add(user: User, partId: String, text: String): Task[Either[LogMessage, Unit]] = {
        val uuid = UUID.randomUUID.toString
        val doc = Document(
            "_id" -> BsonString(uuid),
            "partId" -> BsonString(partId),
            "who" -> BsonString(user.name),
            "when" -> BsonInt64(System.currentTimeMillis),
            "text" -> BsonString(text)
        )
        // The insert's result is not inspected, so a Task that completes always yields Right.
        commentsCltnT.flatMap(_.insertOneT(doc)).as(Right(())).map(ret => ret)
    }

    def update(user: User, partId: String, commentId: String, text: String): Task[Either[LogMessage, Unit]] = {
        // For example, with now at 10,000,000 ms and a 3,600,000 ms expiry, latestAllowed is
        // 6,400,000, so only comments written at or after that time match.
        val latestAllowed = System.currentTimeMillis - CommentEditExpiry
        val filters = And(List(Eq("partId", BsonString(partId)), Eq("_id", BsonString(commentId)),
            Eq("who", BsonString(user.name)), Gte("when", BsonInt64(latestAllowed))): _*)
        val update = Set("text", BsonString(text))

        commentsCltnT.flatMap(_.updateOneT(filters, update)).map { result =>
            // MongoDB counts a document as modified only if its value changes, so resubmitting
            // identical text also yields the Left.
            if (result.getModifiedCount == 1)
                Right(())
            else
                Left(LogMessage.Error("Comment is not editable"))
        }
    }

    /**
     * 60 * 60 * 1000 is 3,600,000 milliseconds, one hour.
     */
    val CommentEditExpiry: Long = 60 * 60 * 1000

    /**
     * Returns None if any one of the four fields is absent or not of the expected type.
     */
    def buildComment(doc: Document): Option[Comment] = for {
            id <- doc.get[BsonString]("_id").map(_.getValue)
            who <- doc.get[BsonString]("who").map(_.getValue)
            when <- doc.get[BsonInt64]("when").map(_.getValue)
            text <- doc.get[BsonString]("text").map(_.getValue)
        } yield Comment(id, who, when, text)
}
