package ambience.scheduler

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

object Collections {
  lazy val codexDB = Elixir.get[CodexDB]

  /** The scheduled triggers, one document each, named by _id. */
  lazy val triggersCltnT: Task[CodexCollection] = codexDB.getCodexCollection("Scheduler-Triggers").memoize

  /** The report jobs of the queue, with their request, status, history and result. */
  lazy val jobQueueCltnT: Task[CodexCollection] = codexDB.getCodexCollection("JobQueue").memoize

  /** The ETL jobs (ambience.etl.runtime.JobManager), and the chain sets they run. */
  lazy val etlJobsCltnT: Task[CodexCollection]  = codexDB.getCodexCollection("ETLJobs").memoize
  lazy val chainsetsCltnT: Task[CodexCollection] = ambience.etl.ETLCollections.chainsetsCltnT
}
