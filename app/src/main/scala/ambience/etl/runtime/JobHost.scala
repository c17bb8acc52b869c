/*
 * Lists what a running job gets from its host: the codex database, system id, run info, result
 * sink, job manager and owner notification.
 */
package ambience.etl.runtime

import monix.eval._

import com.alvator.arch._
import com.alvator.arch.info._
import com.alvator.codex._

import ambience.etl._
import ambience.api.Jobs._

trait JobHost {
	def codexDB: CodexDB
	
	def systemId: String
	
	def runInfo: RunInfo
	
	def jobResults: ETLResults
	
	def jobManager: JobManager
	
	def notifyOwner(id: JobId): Task[Finished]
}
