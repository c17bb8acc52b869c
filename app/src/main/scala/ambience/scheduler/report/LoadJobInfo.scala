/*
 * Fetches one job-queue document by _id, without its stored result bytes, rewrites status through
 * fixStatus and returns it as extended JSON, or None when nothing matches.
 */
package ambience
package scheduler
package report

import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

import cats.data.OptionT
import cats.implicits.*
import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFilter.Eq
import io.circe.Json
import monix.eval.Task

import module.UserDB.User

import ambience.util.ONConverter

object LoadJobInfo :
  def apply(user: User, id: String): Task[Option[Json]] =
    val filter = Eq("_id", BsonString(id))
    /**
     * Discarding result.bytes keeps the binary report payload out of the returned JSON.
     */
    val options = CodexFindOptions(
      projections = Some(CodexFindOptions.Discard("result.bytes")))

    OptionT(Collections.jobQueueCltnT.map(_.some))
      .flatMap(cltn => OptionT(cltn.findO(filter, options).firstOptionL).map(doc => ONConverter.bsonToExtendedJson(fixStatus(doc))))
      .value

  // Rewrites a "Replied" status as "Completed".
  def fixStatus(doc: Document): Document =
    doc.get[BsonString]("status") match
      // A missing or non-string status leaves the document unchanged.
      case Some(bs: BsonString) =>
        doc.updated("status" -> fix(bs.getValue))
      case _ => doc

  def fix(s: String): String =
    if s == "Replied" then "Completed" else s
