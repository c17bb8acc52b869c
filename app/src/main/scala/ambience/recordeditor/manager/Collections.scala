/*
 * Holds the RecordEditor collection as a memoized Task, so the lookup runs once and its result is
 * reused.
 */
package ambience.recordeditor.manager

import monix.eval.Task

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexCollection

object Collections {
  lazy val recordEditorsT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("RecordEditor").memoize
}
