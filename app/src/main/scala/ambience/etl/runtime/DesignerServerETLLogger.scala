/*
 * Extends the designer logger so that each logging hook also goes to a ServerETLLogger for the
 * same user and job. Each override runs the server call first and then pushes the matching entry
 * into the designer stream, one after the other in a Task for-comprehension. If the server Task
 * fails, the designer entry for that call is skipped. Because messages are by-name, a message
 * expression may be evaluated once by each logger.
 */
package ambience.etl.runtime

import ambience.etl._
import ambience.module.UserDB.User
import ambience.api.Jobs.JobId
import com.alvator.arch._
import monix.eval.Task

class DesignerServerETLLogger(user: User, jobId: JobId, clock: Clock) extends DesignerETLLogger2(user, jobId, clock) {
	val server = new ServerETLLogger(user, jobId)
	
	/**
	 * Starts the server logger before the designer stream records "Started".
	 */
	override def initT(): Task[Unit] = for {
		_ <- server.initT()
		_ <- super.initT()
	} yield ()
	
	/**
	 * The server logger is closed first, and only then is the designer subject completed by
	 * super.closeT.
	 */
	override def closeT(): Task[Unit] = for {
		_ <- server.closeT()
		_ <- super.closeT()
	} yield ()
	
	/**
	 * Rebuilds the designer document directly instead of calling super, so the server logger is
	 * not called twice.
	 */
	override def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] = for {
		_ <- server.errorT(pos, message)
		_ <- addLogT(buildDocument("ERROR", pos, message))
	} yield ()
	
	override def errorT(message: => AnyRef, t: Throwable): Task[Unit] = for {
		_ <- server.errorT(message, t)
		_ <- addLogT(buildDocument("ERROR", message, t))
	} yield ()
	
	override def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] = for {
		_ <- server.errorT(pos, message, t)
		_ <- addLogT(buildDocument("ERROR", pos, message, t))
	} yield ()
	
	override def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] = for {
		_ <- server.warnT(pos, message)
		_ <- addLogT(buildDocument("WARN", pos, message))
	} yield ()
	
	override def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] = for {
		_ <- server.infoT(pos, message)
		_ <- addLogT(buildDocument("INFO", pos, message))
	} yield ()

	override def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] = for {
		_ <- server.debugT(pos, message)
		_ <- addLogT(buildDocument("DEBUG", pos, message))
	} yield ()

	override def internalInfoT(message: => AnyRef): Task[Unit] = for {
		_ <- server.internalInfoT(message)
		_ <- addLogT(buildDocument("INFO", message))
	} yield ()

	override def internalErrorT(message: => AnyRef): Task[Unit] = for {
		_ <- server.internalErrorT(message)
		_ <- addLogT(buildDocument("ERROR", message))
	} yield ()

	override def cancelT(): Task[Unit] = for {
		_ <- server.cancelT()
		_ <- addLogT(buildDocument("WARN", "Cancelled"))
	} yield ()
	
	override def completeT(): Task[Unit] = for {
		_ <- server.completeT()
		_ <- addLogT(buildDocument("INFO", "Completed"))
	} yield ()
}
