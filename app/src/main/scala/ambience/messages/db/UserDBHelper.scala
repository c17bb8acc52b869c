/*
 * Reads user id/name records from the UserDB, keeps enabled ones, and returns them as a JSON array
 * of id/name objects or as an id-to-UserInfo map.
 */
package ambience.messages.db

import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import ambience.module.UserDB
import ambience.messages.InboxDocumentRoute
import ambience.messages.InboxDocumentRoute.UserInfo
import io.circe.Json
import monix.eval.Task

object UserDBHelper extends LoggingHelper2 {
  lazy val userDB = Elixir.get[UserDB]

  /**
   * Exceptions become a Left with the message, so the Task still succeeds.
   */
  def userJsonArrayT: Task[Either[LogMessage, Json]] = {
    userDB.getUserIdNames
      .filter(_.enabled)
      .map(idn => Json.fromFields(List("id" -> Json.fromString(idn.id), "name" -> Json.fromString(idn.name))))
      .toListL
      .map(all => Right(Json.fromValues(all)))
      .onErrorRecover {case ex: Exception => Left(LogMessage.Error(ex.getMessage))}
  }

  /**
   * Failures propagate unrecovered; on a repeated id, the later record wins.
   */
  def userInfoMapT: Task[Map[String, UserInfo]] = {
    userDB.getUserIdNames
      .filter(_.enabled)
      .map(idn => idn.id -> InboxDocumentRoute.UserInfo(idn.id, idn.name))
      .toListL
      .map(_.toMap)
  }
}
