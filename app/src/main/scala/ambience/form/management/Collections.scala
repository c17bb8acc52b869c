/*
 * Resolves the shared CodexDB on first use and exposes a Task yielding its "Forms" collection.
 */
package ambience.form.management

import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

//=======================================================================================================================
object Collections {

    lazy val codexDB: CodexDB        = Elixir.get[CodexDB]

    lazy val formsT: Task[CodexCollection]  = codexDB.getCodexCollection("Forms")

}
