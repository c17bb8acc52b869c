/*
 * Wraps an SLF4J logger for one category so that each log call returns a Monix Task, and the
 * message is written only when that Task runs. Each level method checks whether its level is on at
 * the moment it is called. If the level is off it returns Task.unit; otherwise it defers both
 * building the message and writing it into the Task. The elapsed-time helpers chain a start
 * message, a clock reading, the caller's Task and a timed message into one Task, and pass the
 * caller's result through.
 */
package com.alvator.arch.logging

import com.alvator.arch.LoggingInterfaceT
import monix.eval.Task
import org.slf4j.LoggerFactory

/**
  * This implements a version of the SLF4J abstraction that lazily
  * generates log messages. This version of logging wraps all of the
  * logging messages in [[Task]], so that the construction of the
  * log messages is part of the functional effect.
  *
  * @param logCategory - the name of the log
  */
@SuppressWarnings(Array("org.wartremover.warts.Null"))
class SLF4JT(logCategory: String) extends SLF4J with LoggingInterfaceT {

  /**
   * Looked up once per instance; every method below reads its enabled flags and writes through it.
   */
  val logger = LoggerFactory.getLogger(logCategory)

  // scalastyle:off method.name
  def errorT(message: => AnyRef)(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[Unit] =
    // The level test runs when errorT is called, not when the Task runs, so a level change after
    // the Task is built does not affect it. The by-name message is evaluated only inside the Task,
    // and String.valueOf turns a null message into "null".
    if (logger.isErrorEnabled) Task(withSourceInfo(None, logger.error(String.valueOf(message)))) else Task.unit
  def errorT(message: => AnyRef, t: Throwable)(implicit line: sourcecode.Line,
                                              fullName: sourcecode.FullName): Task[Unit] =
    // Same as the overload above, but hands the Throwable to SLF4J, which logs it with the
    // message.
    if (logger.isErrorEnabled) Task(withSourceInfo(None, logger.error(String.valueOf(message), t)))
    else Task.unit

  def warnT(message: => AnyRef)(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isWarnEnabled) Task(withSourceInfo(None, logger.warn(String.valueOf(message)))) else Task.unit

  def warnT(message: => AnyRef, t: Throwable)(implicit line: sourcecode.Line,
                                             fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isWarnEnabled) Task(withSourceInfo(None, logger.warn(String.valueOf(message), t))) else Task.unit

  def infoT(message: => AnyRef)(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isInfoEnabled) Task(withSourceInfo(None, logger.info(String.valueOf(message)))) else Task.unit

  def infoT(message: => AnyRef, t: Throwable)(implicit line: sourcecode.Line,
                                             fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isInfoEnabled) Task(withSourceInfo(None, logger.info(String.valueOf(message), t))) else Task.unit

  def debugT(message: => AnyRef)(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isDebugEnabled) Task(withSourceInfo(None, logger.debug(String.valueOf(message)))) else Task.unit

  def debugT(message: => AnyRef, t: Throwable)(implicit line: sourcecode.Line,
                                              fullName: sourcecode.FullName): Task[Unit] =
    if (logger.isDebugEnabled) Task(withSourceInfo(None, logger.debug(String.valueOf(message), t))) else Task.unit

  def infoElapsedTimeT[T](
      name: => String
  )(fn: => Task[T])(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[T] =
    // When info is off, fn is returned unchanged and nothing is timed or logged.
    if (logger.isInfoEnabled)
      for {
        // The start message carries the caller's full name and line, taken from the implicit
        // sourcecode values.
        _           <- infoT(name + " starting (" + fullName.value + ":" + line.value.toString + ")")
        // The clock is read after the start message is written, so writing that message is not
        // counted in the elapsed time.
        start       <- Task(System.currentTimeMillis())
        // If fn fails, the remaining steps are skipped and no elapsed-time message is logged.
        result      <- fn
        // Wall-clock milliseconds; for example, a start of 1000 and an end of 1250 give 250.
        elapsedTime <- Task(System.currentTimeMillis() - start)
        // Wrapped in Task so the message is written only when the chain reaches this step.
        _           <- Task(withElapsedTime(None, elapsedTime, info(name + " elapsed time " + elapsedTime + "ms")))
      } yield result
    else fn

  /**
   * Runs the same sequence as infoElapsedTimeT, but writes both messages at debug level.
   */
  def debugElapsedTimeT[T](
      name: => String
  )(fn: => Task[T])(implicit line: sourcecode.Line, fullName: sourcecode.FullName): Task[T] =
    if (logger.isInfoEnabled)
      for {
        _           <- debugT(name + " starting (" + fullName.value + ":" + line.value.toString + ")")
        start       <- Task(System.currentTimeMillis())
        result      <- fn
        elapsedTime <- Task(System.currentTimeMillis() - start)
        _           <- Task(withElapsedTime(None, elapsedTime, debug(name + " elapsed time " + elapsedTime + "ms")))
      } yield result
    else fn
  // scalastyle:on method.name
}
