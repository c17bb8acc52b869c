/*
 * Holds the AdHocReport collection lookup as a memoized task, so it resolves once and is then
 * reused.
 */
package ambience.adhocreport

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {

  lazy val adhocReportsT: Task[CodexCollection] =
    Elixir.get[CodexDB].getCodexCollection("AdHocReport").memoize
}
