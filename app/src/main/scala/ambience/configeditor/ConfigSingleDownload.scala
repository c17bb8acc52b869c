/*
 * Fetches one config record by id, limited by the caller's filter and requiring the name field,
 * and turns it into a download response. The _id is removed before SingleDownload.buildResponse
 * sees the record.
 */
package ambience
package configeditor

import codex._

import com.alvator.arch.LoggingHelper2
import com.alvator.codex._
import monix.eval._
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

object ConfigSingleDownload extends LoggingHelper2 {
  def apply(
    cltnT: Task[CodexCollection], extension: String, userFilter: CodexFilter, id: BsonValue, nameField: String
  ): Task[SingleDownload.Result] = {
    val filter = CodexFilter.And(
      userFilter,
      CodexFilter.Eq("_id", id),
      CodexFilter.Exists(nameField)
    )

    for {
      cltn   <- cltnT
      // No match yields an empty Document rather than an error, leaving buildResponse to decide
      // the response.
      record <- cltn.findO(filter).firstOptionL.map(_.getOrElse(Document()) - "_id")
      result <- Task.now(SingleDownload.buildResponse(record, extension, nameField))
    } yield result
  }
}
