/*
 * Holds lazily built tasks that look up three named collections in the CodexDB obtained from
 * Elixir.
 */
package ambience.dashboard

import com.alvator.codex.CodexCollection
import monix.eval.Task

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB

object Collections {

  /**
   * Being lazy, Elixir.get runs on the first read of each val, not when the object loads.
   */
  lazy val dashboardsT: Task[CodexCollection] = Elixir.get[CodexDB]
    .getCodexCollection (name = "Dashboards")

  lazy val visualisationsT: Task[CodexCollection] = Elixir.get[CodexDB]
    .getCodexCollection (name = "Visualisations")

  lazy val gisexplorersT: Task[CodexCollection] = Elixir.get[CodexDB]
    .getCodexCollection (name = "GISExplorer")

}
