/*
 * Lazily looks up the CodexDB and its memoized Forms and Workflows collections on first access.
 */
package ambience.form

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

object Collections {
  lazy val codexDB      = Elixir.get[CodexDB]
  lazy val formsT       = codexDB.getCodexCollection("Forms").memoize
  lazy val workflowsT   = codexDB.getCodexCollection("Workflows").memoize
}
