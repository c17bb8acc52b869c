/*
 * Sets up an audited document manager for data-mix documents kept in the "DataMixes" codex
 * collection, keyed by name. It also overrides listing so that a user gets only the mixes they may
 * access.
 */
package ambience.dataMixer.editing

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.codex.CodexCollection
import monix.eval.Task
import com.alvator.arch.Elixir
import ambience.codex.AuditedUUIDDocumentManager
import com.alvator.codex.CodexDB
import com.alvator.arch.LoggingHelper2
import ambience.codex.{DocumentManager, URFilter}
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import io.circe.Json
import io.circe.parser.parse

object DataMixManager extends AuditedUUIDDocumentManager with LoggingHelper2 {

  override def auditAppender: AuditAppender = Elixir.get[AuditAppender]

  override def auditComponent: Component =
    Component("DataMixer", "mixer-designer")

  override def cltnT: Task[CodexCollection] =
    // The memoized lookup runs once, and later uses share its result.
    Elixir.get[CodexDB].getCodexCollection("DataMixes").memoize

  override def uniqueKey: String = "name"

  override def extension: String = ".data-mixer.json"

  // The mixes the user may see that carry a name, as a JSON array.
  override def get(user: User): Task[Json] =
    for {
      filter <- URFilter.accessFilterT(user)
      // The access filter is combined with a check that the name field exists. Each found document
      // is rendered as JSON text, and the texts are joined into array text and parsed back. If
      // parsing fails, the result is an empty array rather than an error.
      reply  <- cltnT.flatMap(_.findO(CodexFilter.And(filter, DocumentManager.exists(uniqueKey))).toListL)
    } yield parse(reply.map(_.toJson()).mkString("[", ",\n", "]")).getOrElse(Json.fromValues(Nil))
}
