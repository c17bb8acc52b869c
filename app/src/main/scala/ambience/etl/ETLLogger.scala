/*
 * Defines a Task-based logging interface for ETL runs, where most messages carry an ETLPosition
 * and lifecycle hooks mark init, cancel, complete and close. Structured LogMessage values enter
 * through logT, which the companion's expand unfolds into the level methods. DefaultETLLogger
 * forwards to the inherited log with a position prefix, while NoLogger discards everything.
 */
package ambience.etl

import com.alvator.arch.{LogMessage, LoggingHelper2, LoggingHelperT}
import monix.eval.Task

trait ETLLogger {
  def initT(): Task[Unit]
  def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit]
  def errorT(message: => AnyRef, t: Throwable): Task[Unit]
  def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit]
  def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit]
  def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit]
  def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit]
  /**
   * Implementations only define the level methods, and overriding them also changes what logT
   * does.
   */
  def logT(pos: ETLPosition, msg: LogMessage): Task[Unit] = ETLLogger.expand(this, pos, msg)
  def cancelT(): Task[Unit]
  def internalInfoT(message: => AnyRef): Task[Unit]
  def internalErrorT(message: => AnyRef): Task[Unit]
  def completeT(): Task[Unit]
  def closeT(): Task[Unit]
}

object ETLLogger {
  // Routes each kind of LogMessage to the matching logger method; lists are logged in order
  def expand(logger: ETLLogger, position: ETLPosition, msg: LogMessage): Task[Unit] = {
    import LogMessage._
    msg match {
      case None            => Task.unit
      case Debug(s)        => logger.debugT(position, s)
      case Info(s)         => logger.infoT(position, s)
      case Warn(s)         => logger.warnT(position, s)
      case Error(s)        => logger.errorT(position, s)
      case ErrorEx(s, ex)  => logger.errorT(position, s, ex)
      // An ErrorCode is logged at error level using only its msg text.
      case ec:ErrorCode    => logger.errorT(position, ec.msg)
      case LogMessageList(logs) =>
        // Nested lists recurse, so LogMessageList(List(Info("a"),
        // LogMessageList(List(Warn("b"))))) runs infoT for "a" and then warnT for "b"; an empty
        // list does nothing.
        Task.sequence { for { m <- logs } yield expand(logger, position, m) }
        .void
    }
  }
}

object DefaultETLLogger extends ETLLogger with LoggingHelperT {
  def initT(): Task[Unit] = Task.unit
  /**
   * Output reads "<pos>: <message>", built from the toString of each.
   */
  def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] = log.errorT(s"$pos: $message")
  /**
   * String.valueOf turns a null message into the text "null".
   */
  def errorT(message: => AnyRef, t: Throwable): Task[Unit] = log.errorT(String.valueOf(message), t)
  def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] = log.errorT(s"$pos: $message", t)
  def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] = log.warnT(s"$pos: $message")
  def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] = log.infoT(s"$pos: $message")
  /**
   * Debug output is dropped, and the by-name message is never evaluated.
   */
  def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] = Task.unit
  def cancelT(): Task[Unit] = Task.unit
  def internalInfoT(message: => AnyRef): Task[Unit] = log.infoT(message)
  def internalErrorT(message: => AnyRef): Task[Unit] = log.errorT(message)
  def completeT(): Task[Unit] = Task.unit
  def closeT(): Task[Unit] = Task.unit
}

/**
 * Each method returns Task.unit without reading its by-name message, so message expressions are
 * never evaluated.
 */
object NoLogger extends ETLLogger with LoggingHelper2 {
  def initT(): Task[Unit] = Task.unit
  def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] = Task.unit
  def errorT(message: => AnyRef, t: Throwable): Task[Unit] = Task.unit
  def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] = Task.unit
  def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] = Task.unit
  def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] = Task.unit
  def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] = Task.unit
  def cancelT(): Task[Unit] = Task.unit
  def internalInfoT(message: => AnyRef): Task[Unit] = Task.unit
  def internalErrorT(message: => AnyRef): Task[Unit] = Task.unit
  def completeT(): Task[Unit] = Task.unit
  def closeT(): Task[Unit] = Task.unit
}
