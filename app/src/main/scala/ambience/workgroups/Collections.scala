/*
 * Resolves the shared codex database once and exposes the workgroups collection as a task that
 * many callers reuse.
 */
package ambience.workgroups

//==============================================================================
import monix.eval.Task

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}

//==============================================================================
object Collections {
  /**
   * The database is looked up on first use.
   */
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val workgroups: Task[CodexCollection] =
    // memoize runs the collection lookup once and hands later callers the same result.
    codexDB.getCodexCollection("Workgroups").memoize
}

//==============================================================================
//==EOF==========================================================================
