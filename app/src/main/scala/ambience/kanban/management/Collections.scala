/*
 * Lazily resolves the database handles and the Forms, Kanban and Workflows collections, so each
 * lookup runs only on first use.
 */
package ambience.kanban.management

import com.alvator.arch._
import com.alvator.codex._
import com.alvator.mongodb._

object Collections {
  lazy val codexDB   = Elixir.get[CodexDB]
  lazy val mongoDB   = Elixir.get[MongoDB]

  lazy val formsT    = codexDB.getCodexCollection("Forms")
  lazy val kanbanT   = codexDB.getCodexCollection("Kanban")
  lazy val  workflowsT  = codexDB.getCodexCollection("Workflows")
}
