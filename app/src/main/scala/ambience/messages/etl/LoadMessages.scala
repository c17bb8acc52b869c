package ambience.messages.etl

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType as StepType}
import ambience.messages.db.UserDBHelper.userInfoMapT
import ambience.messages.InboxDocumentRoute.UserInfo
import ambience.messages.*
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.*
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDocument, BsonString, BsonValue}

import scala.jdk.CollectionConverters.*

object LoadMessages extends Builder with LoggingHelper2:
  val stepType: StepType = StepType("messages.LoadMessages")

  /**
   * For each incoming record, finds the current user's inbox entries that are not deleted or
   * archived and have a uniqueKey, then emits the record merged with each augmented message; three
   * matching entries give three outputs and an empty inbox gives none.
   */
  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val filter = and(
      Filters.eq("owner", BsonString(cxt.user.id)),
      Filters.eq("status.deleted", BsonBoolean(false)),
      Filters.eq("status.archived", BsonBoolean(false)),
      exists("uniqueKey"),
    )

    // The map is fetched once, before any input is read, and shared by every lookup below.
    for
      // This is used to lookup names
      userMap <- Observable.fromTask(userInfoMapT)

      doc <- from
      msg <- Collections.inboxCltn.findO(filter)
      ret <- augment(userMap, msg)
    yield doc ++ ret

  /**
   * Follows the inbox entry's messageId to the stored message, and an entry without a string
   * messageId emits nothing. An unknown sender gives an empty fromName, and unknown recipients are
   * dropped from toNames and ccNames.
   */
  def augment(userMap: Map[String, UserInfo], msg: ETLRecord): Observable[ETLRecord] =
    msg.get[BsonString]("messageId")
      .map(loadMsg)
      .getOrElse(Observable.empty)
      .map { record =>
        // Augment
        // Lookup the sender's name
        val fromName = record.get[BsonString]("from")
          .flatMap(lookupName(userMap))
          .getOrElse("")

        // Lookup all the recipient names
        val toNames = record.get[BsonArray]("to")
          .map(_.getValues.asScala.toList.flatMap(lookupName(userMap)))
          .getOrElse(List())
        val ccNames = record.get[BsonArray]("cc")
          .map(_.getValues.asScala.toList.flatMap(lookupName(userMap)))
          .getOrElse(List())

        // The inbox entry's _id, status and tags replace the message's own, with an empty document
        // or array when the entry lacks them.
        record.updated(
          "_id" -> msg("_id"), // Record _id from inbox collection
          "status" -> msg.get("status").getOrElse(BsonDocument()),
          "tags" -> msg.get("tags").getOrElse(BsonArray.fromIterable(Nil)),
          "fromName" -> BsonString(fromName),
          "toNames" -> BsonArray.fromIterable(toNames.map(BsonString(_))),
          "ccNames" -> BsonArray.fromIterable(ccNames.map(BsonString(_))),
          )
        - "bcc" // When we have loaded the message, we can remove BCC
      }

  /**
   * Non-string values and ids missing from the map give None.
   */
  def lookupName(userMap: Map[String, UserInfo])(bs: BsonValue): Option[String] = bs match
    case uid: BsonString => userMap.get(uid.getValue).map(_.name)
    case _ => None

  def loadMsg(msgId: BsonString): Observable[ETLRecord] =
    Collections.messagesCltn.findO(Filters.eq("_id", msgId))

  /**
   * The step argument is not used, and building always succeeds with a flow bound to the context's
   * user.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right: (from: Observable[ETLRecord]) =>
    run(cxt)(from)
