/*
 * Serves the HTTP routes for message documents: list all, fetch one, post, download, delete,
 * undelete and delete many. Reads go through the manager, and each message is then enriched by
 * buildMessageJSON. That method resolves recipient ids to names using a user-info map, which is
 * fetched once per request, and it also loads attachment data. The post and delete routes pass
 * through privilege checks before their handler runs.
 */
package ambience.messages

import com.alvator.arch.LoggingHelper2
import ambience.gravity.GravityHelper._
import ambience.messages.db.UserDBHelper
import ambience.messages.store.AttachmentsStore
import ambience.module.UserDB.User
import Util._
import com.alvator.arch.LogMessage
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute._
import io.circe._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

class MessagesDocumentRoute(
  module: MessagesModule,
  mgr: MessagesDocumentManager,
  writeGroup: String
) extends DocRoute(module.mongoDB, mgr, writeGroup) with LoggingHelper2 {
  override def routes(user: User) = List(
    path(GET, "data/all")(getData(user)),
    path(GET, "data/*")(getMessage(user)),
    path(POST, "data")(canWrite(user)(postData)),
    pathPrefixOnly(GET, "data-download")(getDownload(user)),
    pathPrefixOnly(POST, "data-delete")(canDelete(user)(postDataDelete)),
    pathPrefixOnly(POST, "data-undelete")(canDelete(user)(postDataUndelete)),
    pathPrefixOnly(POST, "data-delete-all")(canDelete(user)(deleteAll))
  )

  /**
   * If the manager's result is not a JSON array, an empty list is returned. Task.sequence keeps
   * the messages in their original order.
   */
  override def all(user: User) = for {
    userInfo ← UserDBHelper.userInfoMapT
    json ← mgr.get(user)
    vs ← {
      val jsonList = json.asArray.map(_.toList).getOrElse(List())
      val tasks = jsonList.map(buildMessageJSON(_, userInfo))
      Task.sequence(tasks)
    }
  } yield GravityResponse.json(Json.fromValues(vs))

  def getMessage(user: User) = seg1(
    msgId ⇒ _ ⇒ UserDBHelper.userInfoMapT flatMap { userMap ⇒
      mgr.get(user, msgId.value) flatMap {
        case Some(mJson) ⇒
          buildMessageJSON(mJson, userMap) map (json ⇒ GravityResponse.json(json))
        // An unknown id yields a not-found response rather than an error.
        case None ⇒
          NotFoundResponseT("Message " + msgId.value + " not found.")
      }
    }
  )

  def buildMessageJSON(
    mJson: Json, userInfo: Map[String, InboxDocumentRoute.UserInfo]
  ) = {
    // Only string results become toNames, and other entries are dropped.
    val to = idToUserName(userInfo, TO.getOption(mJson).getOrElse(List()), mJson)
    val toNames = to flatMap (_.asString)

    val attachmentIds = Attachments.getOption(mJson).map(_.toList).getOrElse(List()) flatMap (_.asString)
    // With no attachment ids, the store is skipped and the attachments field becomes an empty
    // array.
    val attachmentsTask = if (attachmentIds.isEmpty) {
      Task.now(Right(Json.fromValues(List())))
    } else {
      loadAttachments(mJson, attachmentIds)
    }

    attachmentsTask map {
      // If attachments fail to load, the error is logged and the message is still returned, with
      // toNames but no attachments field.
      case Left(err: LogMessage) ⇒
        log.error(err.msg)
        mJson mapObject (_.
          add("toNames", Json.fromValues(toNames map Json.fromString))
        )
      case Right(attachJsonList) ⇒
        mJson mapObject (_.
          add("toNames", Json.fromValues(toNames map Json.fromString)).
          add("attachments", attachJsonList)
        )
    }
  }

  def deleteAll(user: User) = withJsonBody {
    json ⇒ request ⇒ for {
      res ← {
        // Non-string ids are dropped. The set collapses duplicates, so ["a","a",5] deletes just
        // "a".
        val ids = json.asArray.getOrElse(Vector()).flatMap(_.asString).map(BsonString.apply)
        mgr.deleteAll(user, ids.toSet)
      }
    } yield toResponse(res)
  }

  def loadAttachments(json: Json, uuids: List[String]) =
    AttachmentsStore.load(AttachmentsStore.getStoreInfo(json), uuids)

  // Deleting requires both the write group and the message delete privilege
  def canDelete(user: User)(fn: User ⇒ Handler)(request: GravityRequest): Task[GravityResponse] =
    // Lacking either privilege gives a forbidden response.
    if (!user.privileges.contains(writeGroup)
      || !user.privileges.contains("mod-messages-delete")) {
      ForbiddenResponseT
    } else {
      fn(user)(request)
    }
}
