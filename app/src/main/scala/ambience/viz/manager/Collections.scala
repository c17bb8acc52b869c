/*
 * Holds a lazily built, memoized Task yielding the codex collection named "Visualisations".
 */
package ambience
package viz.manager

import scala.language.postfixOps
import com.alvator.arch._
import com.alvator.codex._

object Collections  {

  lazy val vizReportT = Elixir.get[CodexDB].getCodexCollection ("Visualisations") memoize
}
