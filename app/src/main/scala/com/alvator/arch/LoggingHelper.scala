package com.alvator.arch

import com.alvator.arch.logging.SLF4JT

/** The logging interface that every logger of the project offers. */
trait LoggingInterface

/** A logging interface whose messages can also be built as Tasks. */
trait LoggingInterfaceT extends LoggingInterface

/** A logger under a name of the caller's choosing. */
class NamedLogger(name: String) extends SLF4JT(name)

/** Gives its class a logger named after the class. */
trait LoggingMixin {
  lazy val log: SLF4JT = new SLF4JT(LoggingHelper.logName(getClass))
}

/** A logger named after the class, whose logging calls the class makes on itself. */
trait LoggingHelper extends LoggingMixin with logging.SLF4J {
  protected def logger: org.slf4j.Logger = log.logger
}

object LoggingHelper {
  sealed trait Level
  case object Debug extends Level
  case object Info  extends Level
  case object Warn  extends Level
  case object Error extends Level

  /** The class name a logger goes under; a Scala object loses its trailing '$'. */
  def logName(cls: Class[_]): String = cls.getName.stripSuffix("$")

  /** The current thread's call stack, `depth` frames at most, one a line. */
  def callTree(depth: Int): String =
    Thread.currentThread.getStackTrace.toList.drop(2).take(depth).mkString("\n  ", "\n  ", "")
}

trait LoggingHelper2 extends LoggingMixin

trait LoggingHelperT extends LoggingMixin
