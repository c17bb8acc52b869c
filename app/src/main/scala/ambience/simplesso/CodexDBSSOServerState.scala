/*
 * Stores SSO sessions, authorization codes and access tokens in three admin collections, one
 * document each, keyed by its token or id in _id. Each read takes the caller's `now` and matches
 * only documents whose `expires` is later. Expiry is therefore decided when reading, against that
 * clock. A code can be used once: takeCode deletes it and returns it only if that delete removed a
 * document. Missing string fields read back as "" and a missing expiry as 0.
 */
package ambience.simplesso

import ambience.module.CustomOAuth2Client.SessionsCollection
import ambience.simplesso.server.SSOServerState
import ambience.simplesso.server.ServerModel.{AccessToken, AuthCode, Session, UserInfo}
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.CodexFilter.{And, Eq, Gt}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * State kept in the admin database, so every server on it shares the sessions: `Sessions` (read by
 * ambience.module.CustomOAuth2Client), `SSOCodes` and `SSOTokens`.
 */
class CodexDBSSOServerState(codexDB: CodexDB) extends SSOServerState {
  /**
   * memoize fetches each collection once and shares it across all calls.
   */
  val sessionsT: Task[CodexCollection] = codexDB.getAdminCodexCollection(SessionsCollection).memoize
  val codesT: Task[CodexCollection]    = codexDB.getAdminCodexCollection("SSOCodes").memoize
  val tokensT: Task[CodexCollection]   = codexDB.getAdminCodexCollection("SSOTokens").memoize

  private def byId(id: String) = Eq("_id", BsonString(id))
  /**
   * Strictly greater than: a document with expires 1000 read at now 1000 counts as expired and is
   * not found.
   */
  private def unexpired(id: String, now: Long) = And(byId(id), Gt("expires", BsonDateTime(now)))
  private def str(doc: Document, key: String): String = doc.get[BsonString](key).map(_.getValue).getOrElse("")

  /**
   * Inserted, not upserted, so a second session with the same id fails on MongoDB's unique _id.
   */
  def putSession(session: Session): Task[Unit] = sessionsT.flatMap(_.insertOneT(Document(
    "_id"            -> BsonString(session.id),
    "userId"         -> BsonString(session.userId),
    "sub"            -> BsonString(session.info.sub),
    "username"       -> BsonString(session.info.username),
    "email"          -> BsonString(session.info.email),
    "changePassword" -> BsonBoolean(session.info.changePassword),
    "expires"        -> BsonDateTime(session.expires)
  ))).void

  def getSession(id: String, now: Long): Task[Option[Session]] =
    sessionsT.flatMap(_.findO(unexpired(id, now)).firstOptionL).map(_.map { doc =>
      val info = UserInfo(str(doc, "sub"), str(doc, "username"), str(doc, "email"),
        doc.get[BsonBoolean]("changePassword").exists(_.getValue))
      // A missing expiry reads back as 0.
      Session(id, str(doc, "userId"), info, doc.get[BsonDateTime]("expires").map(_.getValue).getOrElse(0L))
    })

  /**
   * Deletes by id alone, whether or not the session has expired.
   */
  def removeSession(id: String): Task[Unit] = sessionsT.flatMap(_.deleteOneT(byId(id))).void

  def putCode(code: AuthCode): Task[Unit] = codesT.flatMap(_.insertOneT(Document(
    "_id"         -> BsonString(code.code),
    "clientId"    -> BsonString(code.clientId),
    "redirectUri" -> BsonString(code.redirectUri),
    "sessionId"   -> BsonString(code.sessionId),
    "expires"     -> BsonDateTime(code.expires)
  ))).void

  /**
   * The code is deleted by id even when the find missed it, so an expired code is removed and None
   * is returned. When two calls race, only the one whose delete reports a count of 1 gets the
   * code.
   */
  def takeCode(code: String, now: Long): Task[Option[AuthCode]] =
    for {
      cltn    <- codesT
      doc     <- cltn.findO(unexpired(code, now)).firstOptionL
      deleted <- cltn.deleteOneT(byId(code))
    } yield doc.filter(_ => deleted.getDeletedCount == 1).map { d =>
      AuthCode(code, str(d, "clientId"), str(d, "redirectUri"), str(d, "sessionId"),
        d.get[BsonDateTime]("expires").map(_.getValue).getOrElse(0L))
    }

  /**
   * The token's expiry is passed separately and stored next to the session it belongs to.
   */
  def putToken(token: AccessToken, sessionId: String, expires: Long): Task[Unit] = tokensT.flatMap(_.insertOneT(Document(
    "_id"       -> BsonString(token.token),
    "sessionId" -> BsonString(sessionId),
    "expires"   -> BsonDateTime(expires)
  ))).void

  /**
   * Gives only the session id of an unexpired token. The caller looks up the session itself with
   * getSession.
   */
  def getTokenSession(token: AccessToken, now: Long): Task[Option[String]] =
    tokensT.flatMap(_.findO(unexpired(token.token, now)).firstOptionL).map(_.map(str(_, "sessionId")))
}
