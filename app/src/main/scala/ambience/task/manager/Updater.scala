/*
 * Routes an update to a handler chosen by its type id, falling back to DefaultUpdater for other
 * ids. run applies one update document to the contents collection and succeeds only when exactly
 * one document was modified.
 */
package ambience
package task
package manager

import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexUpdate
import com.alvator.arch.LogMessage
import module.UserDB.User

import monix.eval._

trait Updater {
	def doUpdate(user: User, update: Update): Task[Either[LogMessage, Unit]]
}

object Updater {
	def apply(user: User, update: Update): Task[Either[LogMessage, Unit]] =
		getUpdater(update).doUpdate(user, update)

	def getUpdater(update: Update): Updater = update.typeId match {
		case Update.AssignToIdId => AssignmentUpdater
		case Update.SetStatusId  => StatusUpdater
		case _                   => DefaultUpdater
	}

	def run(filter: CodexFilter, updateDoc: CodexUpdate): Task[Either[LogMessage, Unit]] =
		for {
			collection <- Collections.contentsCltnT
			reply      <- collection.updateOneT(filter, updateDoc)
		} yield {
			// A match that changes nothing also counts as failure.
			if (reply.getModifiedCount == 1)
				Right(())
			else
				Left(LogMessage.Error("Update failed"))
		}
}
