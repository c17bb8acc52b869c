/*
 * Manages kanban board documents through the audited UUID document manager, which supplies the
 * collection, the "name" unique key, the file extension and the audit component. It also overrides
 * get to list the boards a user may access.
 */
package ambience.kanban.management

import ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, URFilter}
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task

/** The kanban boards (collection Kanban) under UUID ids, named by "name". */
object KanbanManager extends AuditedUUIDDocumentManager with LoggingHelper2 {

  override def cltnT: Task[CodexCollection] = Collections.kanbanT

  override def uniqueKey: String = "name"
  override def extension: String = ".kanban.json"

  override def auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  override def auditComponent: AuditAPI.Component    = AuditAPI.Component("kanban", "main")

  // All boards the user may access, as a JSON array
  override def get(user: User): Task[Json] =
    for {
      filter <- URFilter.accessFilterT(user)
      // The user's access filter is combined with a check that the name field exists, so documents
      // without one are left out. Documents whose JSON fails to parse are silently dropped.
      docs   <- cltnT.flatMap(_.findO(CodexFilter.And(filter, DocumentManager.exists(uniqueKey))).toListL)
    } yield Json.fromValues(docs.flatMap(doc => parse(doc.toJson()).toOption))
}
