package com.alvator.arch
package logging

import scala.language.`3.0-migration`
import org.slf4j.{Logger, MDC}

import sourcecode.{Line, FullName}

object SLF4J {
    val Prefix      = "log"
    val SourceName  = s"${Prefix}SourceName"
    val SourceLine  = s"${Prefix}SourceLine"
    val ElapsedTime = s"${Prefix}ElapsedTime"
    val User        = s"${Prefix}User"

    /**
     * Groups every MDC key that withSourceInfo and withElapsedTime set, each named with the "log"
     * prefix, for example "logSourceLine".
     */
    val All = Set(SourceName, SourceLine, ElapsedTime, User)
}

trait SLF4J extends LoggingInterface {
    protected def logger: Logger

    /**
     * Checks from most to least verbose, so the most verbose enabled level wins. When even ERROR
     * is disabled it still reports Error.
     */
    def getLevel : LoggingHelper.Level = {
      import LoggingHelper._

      if (logger.isDebugEnabled) Debug
      else if (logger.isInfoEnabled) Info
      else if (logger.isWarnEnabled) Warn
      else /* Error */ Error
    }

    /**
     * MDC is per thread, so these keys tag every log event this thread emits while fn runs. The
     * finally clears them even if fn throws, so they never carry over to later unrelated log calls
     * on the same thread.
     */
    protected def withSourceInfo
            (optCreds: Option[Credentials], fn: => Unit)
            (implicit line: Line, fullName: FullName) {
        // With None the User key is left as it is, so a user set by an enclosing call (as in
        // logAndReturn with creds) still tags messages logged inside it.
        for (c <- optCreds) MDC.put(SLF4J.User, c.username)
        MDC.put(SLF4J.SourceName, fullName.value)
        MDC.put(SLF4J.SourceLine, line.value.toString)

        try {
            fn
        }
        finally {
            // User is removed only when this call set it, so an enclosing call's user stays in
            // place for its later messages.
            if (optCreds.isDefined) MDC.remove(SLF4J.User)
            MDC.remove(SLF4J.SourceName)
            MDC.remove(SLF4J.SourceLine)
        }
    }

    /**
     * Same as withSourceInfo, but also attaches elapsedTime in milliseconds under the ElapsedTime
     * key, and removes User at the end even when this call did not set it.
     */
    protected def withElapsedTime
            (optCreds: Option[Credentials], elapsedTime: Long, fn: => Unit)
            (implicit line: Line, fullName: FullName) {
        for (c <- optCreds) MDC.put(SLF4J.User, c.username)
        MDC.put(SLF4J.SourceName, fullName.value)
        MDC.put(SLF4J.SourceLine, line.value.toString)
        MDC.put(SLF4J.ElapsedTime, elapsedTime.toString)

        try {
            fn
        }
        finally {
            MDC.remove(SLF4J.User)
            MDC.remove(SLF4J.SourceName)
            MDC.remove(SLF4J.SourceLine)
            MDC.remove(SLF4J.ElapsedTime)
        }
    }

    /**
     * Log message at the ERROR level.
     *
     * @param message the message to log.
     */
    def error(message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        // The level check comes first so the by-name message is never evaluated when ERROR is off.
        // String.valueOf turns a null message into "null".
        if (logger.isErrorEnabled) {
            withSourceInfo(None, logger.error(String.valueOf(message)))
        }
    }

    /**
     * Log message at the ERROR level.
     *
     * @param creds the credentials for the message.
     * @param message the message to log.
     */
    def error(creds: Credentials, message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        if (logger.isErrorEnabled) {
            withSourceInfo(Some(creds), logger.error(String.valueOf(message)))
        }
    }

    /**
      * Log message at the ERROR level.
      *
      * @param message the message to log.
      * @param t the exception to log
      */
    def error(message: => AnyRef, t: Throwable)
             (implicit line: Line, fullName: FullName) {
        if (logger.isErrorEnabled) {
            withSourceInfo(None, logger.error(String.valueOf(message), t))
        }
    }

    /**
      * Log message at the ERROR level.
      *
      * @param creds the credentials for the message.
      * @param message the message to log.
      * @param t the exception to log
      */
    def error(creds: Credentials, message: => AnyRef, t: Throwable)
             (implicit line: Line, fullName: FullName) {
        if (logger.isErrorEnabled) {
            withSourceInfo(Some(creds), logger.error(String.valueOf(message), t))
        }
    }

    /**
     * Log message at the WARN level.
     *
     * @param message the message to log.
     */
    def warn(message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        if (logger.isWarnEnabled) {
            withSourceInfo(None, logger.warn(String.valueOf(message)))
        }
    }

    /**
     * Log message at the WARN level.
     *
     * @param creds the credentials for the message.
     * @param message the message to log.
     */
    def warn(creds: Credentials, message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        if (logger.isWarnEnabled) {
            withSourceInfo(Some(creds), logger.warn(String.valueOf(message)))
        }
    }

    /**
      * Log message at the WARN level.
      *
      * @param message the message to log.
      * @param t the exception
      */
    def warn(message: => AnyRef, t: Throwable)
            (implicit line: Line, fullName: FullName) {
        if (logger.isWarnEnabled) {
            withSourceInfo(None, logger.warn(String.valueOf(message), t))
        }
    }

    /**
      * Log message at the WARN level.
      *
      * @param creds the credentials for the message.
      * @param message the message to log.
      * @param t the exception
      */
    def warn(creds: Credentials, message: => AnyRef, t: Throwable)
            (implicit line: Line, fullName: FullName) {
        if (logger.isWarnEnabled) {
            withSourceInfo(Some(creds), logger.warn(String.valueOf(message), t))
        }
    }

    /**
     * Log message at the INFO level.
     *
     * @param message the message to log.
     */
    def info(message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        if (logger.isInfoEnabled) {
            withSourceInfo(None, logger.info(String.valueOf(message)))
        }
    }

    /**
     * Log message at the INFO level.
     *
     * @param creds the credentials for the message.
     * @param message the message to log.
     */
    def info(creds: Credentials, message: => AnyRef)
            (implicit line: Line, fullName: FullName) {
        if (logger.isInfoEnabled) {
            withSourceInfo(Some(creds), logger.info(String.valueOf(message)))
        }
    }

    /**
     * Log message at the DEBUG level.
     *
     * @param message the message to log.
     */
    def debug(message: => AnyRef)
             (implicit line: Line, fullName: FullName) {
        if (logger.isDebugEnabled) {
            withSourceInfo(None, logger.debug(String.valueOf(message)))
        }
    }

    /**
     * Log message at the DEBUG level.
     *
     * @param creds the credentials for the message.
     * @param message the message to log.
     */
    def debug(creds: Credentials, message: => AnyRef)
             (implicit line: Line, fullName: FullName) {
        if (logger.isDebugEnabled) {
            withSourceInfo(Some(creds), logger.debug(String.valueOf(message)))
        }
    }

    /**
      * Executes a funtion and logs elapsed time at the WARN  level if the
      * elapsed time is greater than the specified limit.
     *
      * @param ms the elapsed time tolerance.  If the function exceeds this
      * time a warning will be logged.
      * @param name the name to us in the log message.
      * @param fn the function to execute.
      * @return the results of the function.
      */
    def warnIfElapsed[T](ms: Long, name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        // fn always runs and its result is returned unchanged. If fn throws, nothing is logged and
        // the exception propagates.
        val start = System.currentTimeMillis()
        val t = fn
        val elapsed = System.currentTimeMillis() - start
        // The limit is exclusive: with ms = 500, an elapsed time of 500 logs nothing and 501 logs
        // a warning. name is evaluated only when a warning is logged.
        if (elapsed > ms) {
            withElapsedTime(None, elapsed,
                logger.warn(s"$name elapsed time: ${elapsed.toString} ms")
            )
        }
        t
    }

    /**
      * Executes a funtion and logs elapsed time at the WARN  level if the
      * elapsed time is greater than the specified limit.
     *
     * @param creds the credentials for the message.
      * @param ms the elapsed time tolerance.  If the function exceeds this
      * time a warning will be logged.
      * @param name the name to us in the log message.
      * @param fn the function to execute.
      * @return the results of the function.
      */
    def warnIfElapsed[T](creds: Credentials, ms: Long, name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        val start = System.currentTimeMillis()
        val t = fn
        val elapsed = System.currentTimeMillis() - start
        if (elapsed > ms) {
            withElapsedTime(Some(creds), elapsed,
                logger.warn(s"$name elapsed time: ${elapsed.toString} ms")
            )
        }
        t
    }

    /**
      * Execute the specified function logging start, stop and elapsed time at
      * the INFO level.
      *
      * @param name the name to include in the log message
      * @param fn the function to execute
      * @return the value returned by the function
      */
    def infoElapsedTime[T](name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        // When INFO is off, fn runs untimed and name is never evaluated.
        if (logger.isInfoEnabled) {
            // The start message carries source name and line both in its text and in the MDC, but
            // no ElapsedTime key.
            withSourceInfo(None, logger.info(s"$name starting (${fullName.value}:${line.value.toString})"))
            val start = System.currentTimeMillis()
            val t = fn
            val stop = System.currentTimeMillis()
            val elapsedTime = stop - start
            // Logged only if fn returns normally. If fn throws, the start message has no matching
            // elapsed-time message.
            withElapsedTime(None, elapsedTime, logger.info(s"$name elapsed time ${elapsedTime.toString}ms"))
            t
        }
        else fn  // no logging just run the function
    }

    /**
      * Execute the specified function logging start, stop and elapsed time at
      * the INFO level.
      *
      * @param creds the credentials for the message.
      * @param name the name to include in the log message
      * @param fn the function to execute
      * @return the value returned by the function
      */
    def infoElapsedTime[T](creds: Credentials, name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        if (logger.isInfoEnabled) {
            withSourceInfo(Some(creds), logger.info(s"$name starting (${fullName.value}:${line.value.toString})"))
            val start = System.currentTimeMillis()
            val t = fn
            val stop = System.currentTimeMillis()
            val elapsedTime = stop - start
            withElapsedTime(Some(creds), elapsedTime, logger.info(s"$name elapsed time ${elapsedTime.toString}ms"))
            t
        }
        else fn  // no logging just run the function
    }

    /**
      * Execute the specified function logging start, stop and elapsed time at
      * the DEBUG level.
      *
      * @param name the name to include in the log message
      * @param fn the function to execute
      * @return the value returned by the function
      */
    def debugElapsedTime[T](name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        if (logger.isDebugEnabled) {
            withSourceInfo(None, logger.debug(s"$name starting (${fullName.value}:${line.value.toString})"))
            val start = System.currentTimeMillis()
            val t = fn
            val stop = System.currentTimeMillis()
            val elapsedTime = stop - start
            withElapsedTime(None, elapsedTime, logger.debug(s"$name elapsed time ${elapsedTime.toString}ms"))
            t
        }
        else fn  //  no logging just run the function
    }

    /**
      * Execute the specified function logging start, stop and elapsed time at
      * the DEBUG level.
      *
      * @param name the name to include in the log message
      * @param fn the function to execute
      * @return the value returned by the function
      */
    def debugElapsedTime[T](creds: Credentials, name: => String)(fn: => T)
            (implicit line: Line, fullName: FullName): T = {
        if (logger.isDebugEnabled) {
            withSourceInfo(Some(creds), logger.debug(s"$name starting (${fullName.value}:${line.value.toString})"))
            val start = System.currentTimeMillis()
            val t = fn
            val stop = System.currentTimeMillis()
            val elapsedTime = stop - start
            withElapsedTime(Some(creds), elapsedTime, logger.debug(s"$name elapsed time ${elapsedTime.toString}ms"))
            t
        }
        else fn  //  no logging just run the function
    }

    /**
     * Logs msg first, then returns t unchanged, so it can wrap an expression inline.
     */
    def logAndReturn[T](t: T)(msg :LogMessage)
            (implicit line: Line, fullName: FullName) : T = {
        // path for messages w/o creds
        withSourceInfo(None, apply(msg))
        t
    }
    def logAndReturn[T](creds : Credentials, t: T)(msg :LogMessage)
                       (implicit line: Line, fullName: FullName) : T = {
        // path for messages w/  creds
        withSourceInfo(Some(creds), apply(msg))
        t
    }

    def apply(msg : LogMessage)(implicit line: Line, fullName: FullName) {
        import LogMessage._

        // Recursion goes through apply with the same implicit line and fullName, so every entry of
        // a LogMessageList reports the caller's source location.
        def fn = (msg : LogMessage) => this (msg)

        msg match {
            // A None message logs nothing.
            case None               =>
            case Debug(msg)         => debug(msg)
            case Info(msg)          => info(msg)
            case Warn(msg)          => warn(msg)
            case Error(msg)         => error(msg)
            case ErrorEx(msg, ex)   => error(msg, ex)
            // Only the msg of an ErrorCode is logged, at ERROR level.
            case ec: ErrorCode      => error(ec.msg)
            // Entries are logged in list order, and nested lists are flattened by recursion. Each
            // entry is still filtered by its own level check.
            case LogMessageList(ms) => ms.foreach(fn)
        }
    }

}
