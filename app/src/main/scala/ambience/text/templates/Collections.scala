package ambience.text.templates

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB = Elixir.get[CodexDB]

  /** The text templates, one document each, named by _id. */
  lazy val textTemplatesT: Task[CodexCollection] =
    codexDB.getCodexCollection("Text-Templates").memoize
}
