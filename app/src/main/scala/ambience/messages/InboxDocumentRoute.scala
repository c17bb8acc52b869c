/*
 * Serves one user's inbox over Gravity routes, joining each inbox document with the message it
 * points to. Listing and single reads fetch the user-info map once per request, load each message
 * and its attachments, and reshape them into client JSON with sender and recipient ids replaced by
 * names. Failed message or attachment loads are logged and the entry is dropped, not failed.
 * Writes go through canWrite, and deletions through canDelete, which requires the write group plus
 * a delete privilege. Unread counts and top-unread lists come from the Messages API.
 */
package ambience.messages

import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.{BadRequestResponseT, ForbiddenResponseT, NotFoundResponse}
import com.alvator.gravity._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import ambience.api.Messages
import ambience.gravity.GravityHelper.{seg1, seg2, toResponse, withJsonBody}
import ambience.messages.Util.{BCC, CC, From, MessageId, TO}
import ambience.messages.db.UserDBHelper.userInfoMapT
import ambience.messages.store.AttachmentsStore.{getStoreInfo, load}
import ambience.module.UserDB.User
import monix.eval.Task
import org.bson.conversions.Bson
import ambience.messages.InboxDocumentRoute.UserInfo
import org.mongodb.scala.bson.BsonString

class InboxDocumentRoute(module: MessagesModule, mgr: InboxDocumentManager, writeGroup: String)
    extends DocRoute(module.mongoDB, mgr, writeGroup)
    with LoggingHelper2 {

  /**
   * Lazy, so Elixir is only asked for Messages on the first unreadCount or unread call, not when
   * the route is built.
   */
  lazy val messagesAPI: Messages = Elixir.get[Messages]

  override def routes(user: User): List[GravityRoute] =
    List(
      GravityRoute.path(Gravity.GET, "data/all", _ => all(user, None)),
      GravityRoute.path(Gravity.GET, "data/*/*", readInboxMessage(user)),
      GravityRoute.path(Gravity.GET, "data/read", _ => all(user, Some(InboxDocumentManager.Read))),
      GravityRoute.path(Gravity.GET, "data/unread", _ => all(user, Some(InboxDocumentManager.Unread))),
      GravityRoute.path(Gravity.GET, "data/unread-topx", dataUnreadTopX(user)),
      GravityRoute.path(Gravity.GET, "data/unread-count", _ => unreadCount(user)),
      GravityRoute.pathOnly(Gravity.POST, "data", request => canWrite(user, saveHandler, request)),
      GravityRoute.pathPrefix(Gravity.POST, "data-delete", request => canDelete(user)(delete)(request)),
      GravityRoute.pathPrefix(Gravity.POST, "data-undelete", request => canDelete(user)(undelete)(request)),
      GravityRoute.pathPrefix(Gravity.POST, "data-delete-all", request => canDelete(user)(deleteAll)(request))
    )

  def saveHandler(user: User): GravityRequest => Task[GravityResponse] =
    withJsonBody { json => _ =>
      save(user, json)
    }

  /**
   * Needs "x" as an integer: "x=5" calls unread(user, 5), while a missing value or "x=abc" gives
   * 400.
   */
  def dataUnreadTopX(user: User): GravityRequest => Task[GravityResponse] =
    request => {
      request.parameter("x").flatMap(_.toIntOption).map(unread(user, _)).getOrElse {
        BadRequestResponseT("Missing integer parameter 'x'")
      }
    }

  def delete(user: User): GravityRequest => Task[GravityResponse] =
    seg1 { seg => _ =>
      delete(user, seg.value)
    }

  def undelete(user: User): GravityRequest => Task[GravityResponse] =
    seg1 { seg => _ =>
      undelete(user, seg.value)
    }

  def deleteAll(user: User): GravityRequest => Task[GravityResponse] =
    withJsonBody { json => _ =>
      // Expects a JSON array of strings. A non-array body yields no ids, non-string elements are
      // skipped, and toSet collapses duplicates, so ["a", 1, "a"] becomes {"a"}.
      val ids: Vector[BsonString] =
        for {
          arr <- json.asArray.toVector
          json <- arr
          str <- json.asString
        } yield BsonString(str)
      mgr.deleteAll(user, ids.toSet).map(toResponse)
    }

  /**
   * None lists every inbox entry. Some applies a filter such as Read or Unread.
   */
  def all(user: User, filter: Option[Bson]): Task[GravityResponse] =
    for {
      userMap <- userInfoMapT
      json <- filter match {
        case None => mgr.get(user)
        case Some(bson) => mgr.get(user, bson)
      }
      resp <- buildInboxMessages(user, json, userMap)
    } yield resp

  def readInboxMessage(user: User): GravityRequest => Task[GravityResponse] =
    seg2 { (msgId, inboxMsgId) => _ =>
      val res = for {
        userMap <- OptionT.liftF(userInfoMapT)
        // The entry found by inbox id must also reference msgId. A mismatch is treated like a
        // missing entry and ends in 404.
        inboxJson <- OptionT(mgr.get(user, inboxMsgId.value)).filter(j => MessageId.getOption(j).contains(msgId.value))
        json <- OptionT(buildInboxMessageJSON(user, msgId.value, inboxJson, userMap))
        // Marked read only after the JSON was built, so a failed message or attachment load leaves
        // the status unchanged.
        _ <- OptionT.liftF(SetStatus.setRead(user, read = true, inboxMsgId.value))
      } yield json

      res.value.map {
        case Some(json) => GravityResponse.json(json)
        case None => NotFoundResponse(s"Inbox Message ${inboxMsgId.value} for Message ${msgId.value} not found.")
      }
    }

  def unreadCount(user: User): Task[GravityResponse] =
    for {
      count <- messagesAPI.unreadCount(user)
    } yield GravityResponse.json(Json.fromFields(List("count" -> Json.fromLong(count))))

  def unread(user: User, topX: Int): Task[GravityResponse] =
    for {
      result <- messagesAPI.unread(user, topX)
    } yield GravityResponse.json(Json.fromValues(result.map(_.asJson)))

  def buildInboxMessage(
      user: User,
      json: Json,
      userMap: Map[String, UserInfo]
  ): Task[GravityResponse] = {

    val taskList: List[Task[Option[Json]]] = json.asArray.toList.flatten.map { inboxJson =>
      val msgId: String = MessageId.getOption(inboxJson).getOrElse("")
      buildInboxMessageJSON(user, msgId, inboxJson, userMap)
    }

    for {
      result <- Task.sequence(taskList)
    } yield GravityResponse.json(Json.fromValues(result.flatten))
  }

  def buildInboxMessages(
      user: User,
      json: Json,
      userMap: Map[String, UserInfo]
  ): Task[GravityResponse] = {

    // A non-array json gives an empty list. Entries whose load returns None are removed by
    // flatten, so three entries with one failed message produce a two-element array.
    val taskList: List[Task[Option[Json]]] = json.asArray.toList.flatten.map { inboxJson =>
      val msgId: String = MessageId.getOption(inboxJson).getOrElse("")
      buildInboxMessageJSON(user, msgId, inboxJson, userMap)
    }

    for {
      result <- Task.sequence(taskList)
    } yield GravityResponse.json(Json.fromValues(result.flatten))
  }

  /**
    * Constructs a JSON message object sent to Client UI.
    */
  def buildInboxMessageJSON(
      user: User,
      msgId: String,
      inboxJson: Json,
      userMap: Map[String, UserInfo]
  ): Task[Option[Json]] =
    // Both load errors and attachment errors become None after logging, so callers see a missing
    // message rather than a failed Task.
    module.messagesDB.load(msgId).flatMap {
      case Left(err) =>
        log.error(err.msg)
        Task.now(None)
      case Right(msgJson) =>
        // Non-string attachment entries are dropped. With no ids the store is skipped and an empty
        // array is used.
        val attachmentIds = Util.Attachments.getOption(msgJson).map(_.toList).getOrElse(List.empty).flatMap(_.asString)
        val attachmentsTask: Task[Either[LogMessage, Json]] =
          if (attachmentIds.isEmpty) Task.now(Right(Json.fromValues(List.empty[Json])))
          else loadAttachments(msgJson, attachmentIds)
        attachmentsTask.map {
          case Left(err) =>
            log.error(err.msg)
            None
          case Right(attachJsonList) =>
            toInboxMessage(userMap, msgJson, inboxJson, attachJsonList, user)
        }
    }

  def loadAttachments(json: Json, uuids: List[String]): Task[Either[LogMessage, Json]] =
    load(getStoreInfo(json), uuids)

  def toInboxMessage(
      userMap: Map[String, UserInfo],
      msg: Json,
      inboxMsg: Json,
      attachments: Json,
      user: User
  ): Option[Json] = {

    // keep only the fields to send to the client
    val keepKeys = List("to", "cc", "from", "created", "subject", "message", "attachments")

    // BCC is read from the full message because "bcc" is not in keepKeys. The viewer gets BCC
    // fields only when their own name resolves among the BCC names, and then only their own id and
    // name are added.
    val bcc = idToUserName(userMap, BCC.getOption(msg).getOrElse(Nil), msg)
    val includeBCCForUser: Boolean = bcc.contains(Json.fromString(user.name))

    // A message that is not a JSON object yields None, and the entry disappears from listings.
    msg.asObject.map(_.filterKeys(s => keepKeys.contains(s))) match {
      case None => None
      case Some(obj) =>
        val json = Json.fromJsonObject(obj)
        // create from, to, cc keys and generate user name from user id
        val (from, fromModule) = fromInfo(userMap, json)
        val to = idToUserName(userMap, TO.getOption(json).getOrElse(Nil), json)
        val cc = idToUserName(userMap, CC.getOption(json).getOrElse(Nil), json)
        val resolvedMsg = json.mapObject(
          _.add("fromModule", Json.fromBoolean(fromModule))
            .add("fromName", Json.fromString(from))
            .add("toNames", Json.fromValues(to))
            .add("ccNames", Json.fromValues(cc))
            .add("attachments", attachments)
        )
        val resolvedInboxMsg = inboxMsg.mapObject(_.remove("recipient"))
        // Recipient is removed from the inbox entry. The resolved message is merged on the right,
        // so its fields win where keys clash.
        Some(resolvedInboxMsg.deepMerge(addBCC(includeBCCForUser, resolvedMsg, user)))
    }
  }

  def addBCC(add: Boolean, json: Json, user: User): Json =
    if (add)
      json.mapObject(
        _.add("bcc", Json.fromValues(List(Json.fromString(user.id))))
          .add("bccNames", Json.fromValues(List(Json.fromString(user.name))))
      )
    else json

  /**
   * Module senders lose the module prefix and are flagged true. An id missing from userMap gives
   * "no-user-error", and a message without a from field gives "no-id-error".
   */
  def fromInfo(userMap: Map[String, UserInfo], json: Json): (String, Boolean) = From.getOption(json) match {
    case Some(s) =>
      if (MessagesAPI.isModuleId(s))
        (s.replace(MessagesAPI.ModuleIdPrefix, ""), true)
      else
        (userMap.get(s).map(_.name).getOrElse("no-user-error"), false)
    case None => ("no-id-error", false)
  }

  def canDelete(user: User)(fn: User => GravityRequest => Task[GravityResponse])(
      request: GravityRequest
  ): Task[GravityResponse] =
    // Both privileges are required. Otherwise the handler is never called and 403 is returned.
    if (user.privileges.contains(writeGroup) && user.privileges.contains("mod-messages-delete"))
      fn(user)(request)
    else
      ForbiddenResponseT

}

object InboxDocumentRoute {

  /**
   * Name is what fromInfo shows for a sender id found in the user map.
   */
  final case class UserInfo(id: String, name: String)
}
