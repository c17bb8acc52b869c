/*
 * Looks up CodexDB through Elixir on first use and gives a memoized Task for the
 * UploadDownloadFile collection.
 */
package ambience.ud

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB = Elixir.get[CodexDB]

  lazy val uploadDownloadT: Task[CodexCollection] =
      // memoize makes every run after the first reuse the first result.
      codexDB.getCodexCollection("UploadDownloadFile").memoize
}
