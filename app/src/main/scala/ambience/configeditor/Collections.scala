/*
 * Lazily resolves the shared CodexDB, and a deferred Task that opens its Config collection.
 */
package ambience.configeditor

import com.alvator.arch.Elixir
import monix.eval.Task

object Collections {

  import com.alvator.codex._

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val configT: Task[CodexCollection] = codexDB getCodexCollection "Config"

}
