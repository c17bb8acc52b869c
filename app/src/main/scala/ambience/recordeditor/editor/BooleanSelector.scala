/*
 * Sets one boolean field to a given value on the listed records of a dataset and returns how many
 * changed; the collection lookup and the update are chained through EitherT, so a lookup error
 * skips the update.
 */
package ambience.recordeditor.editor

import ambience.module.UserDB.User
import ambience.recordeditor.BooleanSelectorInfo
import cats.data.EitherT
import cats.implicits._
import monix.eval.Task
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Updates._
import org.mongodb.scala.result.UpdateResult

import scala.util.Try

object BooleanSelector extends LoggingHelper2 {

  def apply(user: User, bSelInfo: BooleanSelectorInfo): Task[Int] = {
    val filterId = in("_id", bSelInfo.ids.map(toBsonId): _*)
    // Records that already hold the value are excluded, so the modified count covers only real
    // changes.
    val filterNeedsChange = notEqual(bSelInfo.field, BsonBoolean(bSelInfo.value))
    val filter = and(filterId, filterNeedsChange)
    log.info(s"update filter: $filter")
    val update = set(bSelInfo.field, BsonBoolean(bSelInfo.value))

    val result = for {
      cltn <- EitherT(DatasetIntegration.getCollectionByDatasetName(bSelInfo.dataset))
      count <- EitherT(cltn.updateManyT(filter, update).map {
        (reply: UpdateResult) => reply.getModifiedCount.asRight[String]
      })
    } yield count

    result.value map {
      case Right(count) =>
        log.info(s"${user.name} $bSelInfo modified $count records")
        count.toInt
      case Left(msg) =>
        log.error(s"${user.name} $bSelInfo failed with $msg")
        // Errors are logged and returned as 0, the same result as when nothing changed.
        0
    }
  }

  /**
   * Only 24-character ids are tried as ObjectIds; a failed parse or any other length keeps the raw
   * string, e.g. "42" stays a BsonString.
   */
  def toBsonId(s: String): BsonValue =
    if (s.length == 24) Try(BsonObjectId(s)).getOrElse(BsonString(s))
    else BsonString(s)

}
