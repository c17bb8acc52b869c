/*
 * Reads and writes a user's notification preferences, which live in a "notifications" subdocument
 * on the user's record in the admin users collection. getNotifications calls loadNotifications,
 * which fetches that field by the user's ObjectId and parses it with buildNotifications. When
 * nothing usable is found, getNotifications falls back to Defaults, which is built from
 * application config. saveNotifications writes the subdocument back.
 */
package ambience.notify

import ambience.api.NotificationsConfig1
import ambience.framework.AdminCollections
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.codex._
import com.typesafe.config.Config
import monix.eval.Task
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonObjectId}
import org.mongodb.scala.bson.collection.immutable.Document

object NotificationsHelper {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  def getNotifications(user: User): Task[NotificationsConfig1] =
    loadNotifications(user).map {
      case Some(notifications) => notifications
      // None covers both a missing user and an incomplete subdocument.
      case None                => Defaults
    }

  def loadNotifications(user: User): Task[Option[NotificationsConfig1]] = {
    // The projection fetches only the notifications field rather than the whole user document.
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("notifications"))

    for {
      cltn          <- AdminCollections.usersT
      optDoc        <- cltn.findO(CodexFilter.Eq("_id", BsonObjectId(user.id)), options).firstOptionL
      optNotifications <- Task {
                            optDoc.flatMap(doc => buildNotifications(doc))
                          }
    } yield optNotifications
  }

  def buildNotifications(doc: Document): Option[NotificationsConfig1] = {
    def getBsonDocument = doc.get[BsonDocument]("notifications").map(Document(_))

    for {
      notifications <- getBsonDocument
      // Each field must be present with exactly this BSON type; any miss makes the whole result
      // None.
      version       <- notifications.get[BsonInt32]("version").map(_.getValue)
      sendMessage   <- notifications.get[BsonBoolean]("sendMessage").map(_.getValue)
      sendEmail     <- notifications.get[BsonBoolean]("sendEmail").map(_.getValue)
    } yield NotificationsConfig1(source = "user", sendMessage = sendMessage, sendEmail = sendEmail)
  }

  def saveNotifications(user: User, nc: NotificationsConfig1): Task[Unit] = {
    val doc = Document("version" -> BsonInt32(nc.version), "sendMessage" -> BsonBoolean(nc.sendMessage), "sendEmail" -> BsonBoolean(nc.sendEmail))
    // Set replaces the entire subdocument, so every field is rewritten on each save.
    val update = CodexUpdate.Set("notifications", doc.toBsonDocument)
    for {
      cltn   <- AdminCollections.usersT
      result <- cltn.updateOneT(CodexFilter.Eq("_id", BsonObjectId(user.id)), update)
    } yield ()
  }

  lazy val Defaults: NotificationsConfig1 = {
    // If either key is missing or not a boolean, getBoolean throws the first time Defaults is
    // read.
    val config      = Elixir.get[Config]
    val name        = "config"
    val sendMessage = config.getBoolean("ambience.notifications.default-settings.send-message")
    val sendEmail   = config.getBoolean("ambience.notifications.default-settings.send-email")

    NotificationsConfig1(source = name, sendMessage = sendMessage, sendEmail = sendEmail)
  }
}
