/*
 * Lazily fetches CodexDB from Elixir and exposes the UploadDownloadFile collection as a memoized
 * Task.
 */
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB = Elixir.get[CodexDB]

  lazy val uploadDownloadT: Task[CodexCollection] =
      codexDB.getCodexCollection("UploadDownloadFile").memoize
}
