/*
 * Lazily resolves the CodexDB through Elixir and a memoized handle to its ChainSets collection.
 */
package ambience.etl

import com.alvator.arch.Elixir
import com.alvator.codex._

object ETLCollections {
  lazy val codexDB : CodexDB = Elixir.get[CodexDB]

  lazy val chainsetsCltnT = codexDB.getCodexCollection("ChainSets").memoize
}
