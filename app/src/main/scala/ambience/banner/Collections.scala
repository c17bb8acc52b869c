/*
 * Gives the Banners collection as a task from the CodexDB service.
 */
package ambience.banner

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val bannersT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Banners")
}
