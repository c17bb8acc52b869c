/*
 * Sends every logging call to two ETLLogger instances, completing the head's task before starting
 * the tail's and discarding both results. Each method chains the two with flatMap, so a failing
 * head task fails the whole call and the tail logger is never called for that event.
 */
package ambience.etl

import monix.eval.Task

/**
 * Passing another MultipleLogger as tail builds a chain of any length, and loggers see each event
 * in chain order.
 */
class MultipleLogger(head: ETLLogger, tail: ETLLogger) extends ETLLogger {
  def initT(): Task[Unit] = head.initT().flatMap(_ => tail.initT().map(_ => ()))

  def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    // The message stays by-name when forwarded, so each logger evaluates it separately, if it uses
    // it at all.
    head.errorT(pos, message).flatMap(_ => tail.errorT(pos, message).map(_ => ()))

  def errorT(message: => AnyRef, t: Throwable): Task[Unit] =
    head.errorT(message, t).flatMap(_ => tail.errorT(message, t).map(_ => ()))

  def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] =
    head.errorT(pos, message, t).flatMap(_ => tail.errorT(pos, message, t).map(_ => ()))

  def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    head.warnT(pos, message).flatMap(_ => tail.warnT(pos, message).map(_ => ()))

  def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    head.infoT(pos, message).flatMap(_ => tail.infoT(pos, message).map(_ => ()))

  def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    head.debugT(pos, message).flatMap(_ => tail.debugT(pos, message).map(_ => ()))

  def cancelT(): Task[Unit] = head.cancelT().flatMap(_ => tail.cancelT().map(_ => ()))

  def internalInfoT(message: => AnyRef): Task[Unit] =
    head.internalInfoT(message).flatMap(_ => tail.internalInfoT(message).map(_ => ()))

  def internalErrorT(message: => AnyRef): Task[Unit] =
    head.internalErrorT(message).flatMap(_ => tail.internalErrorT(message).map(_ => ()))

  def completeT(): Task[Unit] = head.completeT().flatMap(_ => tail.completeT().map(_ => ()))

  def closeT(): Task[Unit] = head.closeT().flatMap(_ => tail.closeT().map(_ => ()))
}
