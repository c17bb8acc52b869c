/*
 * Looks up the CMS document collections by name from one shared database handle, each as a cached
 * task.
 */
package ambience.cms

import com.alvator.arch.Elixir
import monix.eval.Task
import com.alvator.codex._

object Collections {
  /**
   * Lazy, so the lookup is deferred until a collection is first used.
   */
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  /**
   * memoize runs the lookup once, on first execution; later runs reuse that outcome, including a
   * failure.
   */
  lazy val sitesT: Task[CodexCollection] = codexDB.getCodexCollection("CMSSites").memoize
  lazy val snapshotsT: Task[CodexCollection] = codexDB.getCodexCollection("CMSSnapshots").memoize
  lazy val groupsT: Task[CodexCollection] = codexDB.getCodexCollection("CMSGroups").memoize
  lazy val pagesT: Task[CodexCollection] = codexDB.getCodexCollection("CMSPages").memoize
  lazy val templatesT: Task[CodexCollection] = codexDB.getCodexCollection("CMSTemplates").memoize
  lazy val resourcesT: Task[CodexCollection] = codexDB.getCodexCollection("CMSResources").memoize
}
