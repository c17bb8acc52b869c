/*
 * Gives lazily resolved handles to the dashboard collections. Each collection Task is memoized, so
 * the lookup runs once and later runs reuse its result.
 */
package ambience.dashboards

import com.alvator.arch.Elixir
import com.alvator.codex.{ CodexCollection, CodexDB }
import monix.eval.Task

object Collections:
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val dashboardsT:     Task[CodexCollection] = codexDB.getCodexCollection("Dashboards").memoize
  lazy val dashboardViewsT: Task[CodexCollection] = codexDB.getCodexCollection("DashboardViews").memoize
