/*
 * Writes ETL job events to the shared log. Each line gets a prefix with the user name and the job
 * id. Methods that take a position put it between the prefix and the message.
 */
package ambience
package etl

import ambience.api.Jobs.JobId
import ambience.module.UserDB.User
import com.alvator.arch._
import monix.eval._

class ServerETLLogger(user: User, jobId: JobId) extends ETLLogger with LoggingHelperT {
  /**
   * Only the first 8 characters of the job id are kept, e.g. user "u" with job "abcdef123456"
   * gives "[u:abcdef12]".
   */
  val prefix = s"[${user.name}:${jobId.take(8)}]"

  def initT(): Task[Unit] = log.infoT(s"$prefix Started")

  def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] = log.errorT(s"$prefix $pos: $message")

  def errorT(message: => AnyRef, t: Throwable): Task[Unit] = log.errorT(s"$prefix $message", t)

  def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] = log.errorT(s"$prefix $pos: $message", t)

  def warnT (pos: ETLPosition, message: => AnyRef): Task[Unit] = log.warnT (s"$prefix $pos: $message")

  def infoT (pos: ETLPosition, message: => AnyRef): Task[Unit] = log.infoT (s"$prefix $pos: $message")

  def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] = log.debugT(s"$prefix $pos: $message")

  def cancelT(): Task[Unit] = log.infoT(s"$prefix Cancelled")

  /**
   * Internal messages carry an "[Internal]" tag and no position, which sets them apart from
   * messages about the data.
   */
  def internalInfoT (message: => AnyRef): Task[Unit] = log.infoT (s"$prefix [Internal] $message")

  def internalErrorT(message: => AnyRef): Task[Unit] = log.errorT(s"$prefix [Internal] $message")

  def completeT(): Task[Unit] = log.infoT(s"$prefix Completed")

  /**
   * Writes the same "Completed" line as completeT, so the two calls cannot be told apart in the
   * log.
   */
  def closeT(): Task[Unit] = log.infoT(s"$prefix Completed")
}
