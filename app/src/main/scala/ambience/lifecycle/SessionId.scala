/*
 * Keeps one session id in the Ambience collection, in the document whose _id is the Key value.
 * Loading reads that document and returns its stored id. If the document is missing, it inserts a
 * fresh random UUID; if the document lacks a sessionId field, it updates that field instead. A
 * failed insert leads to a delayed reload while retries remain.
 */
package ambience.lifecycle

import java.util.UUID

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexUpdate}
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration._

final case class SessionId(value: String) extends AnyVal

object SessionId extends LoggingHelper2 {

  val Key = "LifecycleState"
  val RetryCount = 3

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Ambience")

  def getSessionId(): Task[SessionId] = getSessionId(RetryCount)

  def forceNewSessionId(): Task[SessionId] = updateSessionId()

  def hasSessionIdChanged(sessionId: SessionId): Task[Boolean] = {
    cltnT.flatMap(_.findO(CodexFilter.Eq("_id", BsonString(Key))).firstOptionL).map {
      case Some(doc) =>
        val newId = extract(doc)
        log.debug(s"Comparing $sessionId to $newId")
        // A document without a sessionId field counts as changed, as does a missing document.
        val changed = !newId.contains(sessionId)
        if (changed) log.info(s"Session id changed from $sessionId to $newId") else log.debug("Session id consistent")
        changed
      case None =>
        true
    }
  }

  def getSessionId(retry: Int): Task[SessionId] = {
    log.info(s"Loading session id (remaining attempts=$retry)")

    cltnT.flatMap(_.findO(CodexFilter.Eq("_id", BsonString(Key))).firstOptionL).flatMap {
      case Some(doc) =>
        extract(doc) match {
          case Some(sid) =>
            log.info(s"Session id: $sid")
            Task.now(sid)
          case None =>
            // The document already exists, so inserting would clash on _id; only the field is set.
            updateSessionId()
        }
      case None =>
        addSessionId(retry)
    }
  }

  def addSessionId(retry: Int): Task[SessionId] = {

    val uuid = UUID.randomUUID().toString
    log.info(s"addSessionId $uuid")

    cltnT.flatMap(_.insertOneT(
      Document("_id" -> BsonString(Key), "sessionId" -> BsonString(uuid))
    )).as {
      SessionId(uuid)
    }.onErrorHandleWith {
      // On failure, reload after a delay while attempts remain
      case ex: Throwable if retry > 0 =>
        log.info(s"addSession failed with $ex, retrying")
        // Reloading rather than re-inserting picks up any id stored meanwhile; starting from
        // RetryCount 3, this allows three reloads 5 seconds apart before the error surfaces.
        getSessionId(retry-1).delayExecution(5.seconds)
      case ex: Throwable =>
        throw ex
    }
  }

  def updateSessionId(): Task[SessionId] = {

    val uuid = UUID.randomUUID().toString
    log.info(s"updateSessionId $uuid")

    val updates = CodexUpdate.Set("sessionId", BsonString(uuid))

    cltnT.flatMap(_.updateOneT(CodexFilter.Eq("_id", BsonString(Key)), updates)).map {
      // If no document matches, the modified count is 0 and the call fails.
      case reply if reply.getModifiedCount == 1 =>
        SessionId(uuid)
      case _ =>
        throw new RuntimeException(s"Cannot update existing $Key")
    }
  }

  def extract(doc: Document): Option[SessionId] =
    doc.get[BsonString]("sessionId").map { v =>
      SessionId(v.getValue)
    }

}
