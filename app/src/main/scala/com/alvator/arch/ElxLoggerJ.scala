/*
 * Wraps an SLF4J logger for the Java callers. Each message is an Any turned to text with
 * String.valueOf, so null logs as "null". A logger made from a class is named after it, with a
 * Scala object's trailing '$' removed.
 */
package com.alvator.arch

import org.slf4j.{Logger, LoggerFactory}

/** The logger the Java code uses: `ElxLoggerJ.getLogger(X.class)`. */
class ElxLoggerJ(logger: Logger) {
  /**
   * String.valueOf runs before SLF4J checks the level, so the message's toString runs even when
   * that level is off.
   */
  def error(msg: Any): Unit               = logger.error(String.valueOf(msg))
  def error(msg: Any, t: Throwable): Unit = logger.error(String.valueOf(msg), t)
  def warn(msg: Any): Unit                = logger.warn(String.valueOf(msg))
  def warn(msg: Any, t: Throwable): Unit  = logger.warn(String.valueOf(msg), t)
  def info(msg: Any): Unit                = logger.info(String.valueOf(msg))
  def info(msg: Any, t: Throwable): Unit  = logger.info(String.valueOf(msg), t)
  def debug(msg: Any): Unit               = logger.debug(String.valueOf(msg))
  def debug(msg: Any, t: Throwable): Unit = logger.debug(String.valueOf(msg), t)
  def isDebugEnabled(): Boolean           = logger.isDebugEnabled
  def isInfoEnabled(): Boolean            = logger.isInfoEnabled
}

object ElxLoggerJ {
  def getLogger(cls: Class[_]): ElxLoggerJ = new ElxLoggerJ(LoggerFactory.getLogger(LoggingHelper.logName(cls)))
  def getLogger(name: String): ElxLoggerJ = new ElxLoggerJ(LoggerFactory.getLogger(name))
}
