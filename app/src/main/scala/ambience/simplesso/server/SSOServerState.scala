package ambience.simplesso.server

import ambience.simplesso.server.ServerModel.{AccessToken, AuthCode, Session}
import monix.eval.Task

import scala.collection.concurrent.TrieMap

/**
 * What the sign-in server remembers between requests: sessions, authorization codes and access
 * tokens. Lookups given `now` (epoch ms) ignore entries that have expired.
 */
trait SSOServerState {
  def putSession(session: Session): Task[Unit]
  def getSession(id: String, now: Long): Task[Option[Session]]
  def removeSession(id: String): Task[Unit]

  def putCode(code: AuthCode): Task[Unit]
  /** A code is given out once: it is removed as it is taken. */
  def takeCode(code: String, now: Long): Task[Option[AuthCode]]

  def putToken(token: AccessToken, sessionId: String, expires: Long): Task[Unit]
  def getTokenSession(token: AccessToken, now: Long): Task[Option[String]]
}

/** State kept in memory: lost when the program stops. */
object DefaultSSOServerState extends SSOServerState {
  private val sessions = TrieMap.empty[String, Session]
  private val codes    = TrieMap.empty[String, AuthCode]
  private val tokens   = TrieMap.empty[String, (String, Long)]

  def putSession(session: Session): Task[Unit] = Task(sessions.put(session.id, session)).void
  def getSession(id: String, now: Long): Task[Option[Session]] = Task(sessions.get(id).filter(_.expires > now))
  def removeSession(id: String): Task[Unit] = Task(sessions.remove(id)).void

  def putCode(code: AuthCode): Task[Unit] = Task(codes.put(code.code, code)).void
  def takeCode(code: String, now: Long): Task[Option[AuthCode]] = Task(codes.remove(code).filter(_.expires > now))

  def putToken(token: AccessToken, sessionId: String, expires: Long): Task[Unit] =
    Task(tokens.put(token.token, (sessionId, expires))).void
  def getTokenSession(token: AccessToken, now: Long): Task[Option[String]] =
    Task(tokens.get(token.token).collect { case (sessionId, expires) if expires > now => sessionId })
}
