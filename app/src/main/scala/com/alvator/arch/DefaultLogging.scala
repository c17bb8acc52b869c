/*
 * Sets Logback levels through SLF4J: init puts the root logger at INFO and the "org" logger at
 * WARN, and setDebug lowers one named category to DEBUG.
 */
package com.alvator.arch

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import org.slf4j.LoggerFactory

object DefaultLogging {
  def init(): Unit =
    LoggerFactory.getLogger("ROOT") match {
      // Levels change only when SLF4J returns a Logback logger; otherwise nothing happens.
      case logger: Logger =>
        logger.setLevel(Level.INFO)
        LoggerFactory.getLogger("org") match {
          case logger: Logger => logger.setLevel(Level.WARN)
          case _ => // no-op
        }
      case _ => // no-op
    }

  def setDebug(cat: String): Unit =
    LoggerFactory.getLogger(cat) match {
      case logger: Logger => logger.setLevel(Level.DEBUG)
      case _ => // no-op
    }
}
