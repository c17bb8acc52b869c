/*
 * Lazily resolves the codex database from Elixir and memoizes its GISExplorer collection.
 */
package ambience.gis

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

object Collections {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val explorerT = codexDB.getCodexCollection("GISExplorer").memoize
}
