/*
 * Lazily looks up the CodexDB from Elixir and a Task opening its "API" collection.
 */
package ambience.apieditor.management

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val apiT: Task[CodexCollection] = codexDB getCodexCollection "API"

}
