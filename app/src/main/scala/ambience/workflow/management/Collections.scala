/*
 * Lazily resolves CodexDB from Elixir and exposes a Task that fetches its "Workflows" collection.
 */
package ambience
package workflow.management

import com.alvator.arch._
import com.alvator.codex._
import monix.eval.Task

object Collections {
  lazy val codexDB: CodexDB =
    Elixir.get[CodexDB]

  lazy val workflowT: Task[CodexCollection] =
    codexDB.getCodexCollection("Workflows")
}
