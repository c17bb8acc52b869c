package com.alvator.arch

/**
 * A message to log, handed back by code that leaves the logging to its caller.
 */
sealed trait LogMessage {
  def msg: String
}

object LogMessage {
  case object None extends LogMessage { val msg = "" }
  case class Debug(msg: String) extends LogMessage
  case class Info(msg: String) extends LogMessage
  case class Warn(msg: String) extends LogMessage
  case class Error(msg: String) extends LogMessage
  case class ErrorEx(msg: String, ex: Throwable) extends LogMessage
  case class ErrorCode(code: Int, msg: String) extends LogMessage
  case class LogMessageList(logs: List[LogMessage]) extends LogMessage {
    def msg: String = logs.map(_.msg).filter(_.nonEmpty).mkString("\n")
  }

  /** One message stays as it is; several become a list; none is None. */
  def merge(ms: List[LogMessage]): LogMessage = ms match {
    case Nil      => None
    case m :: Nil => m
    case _        => LogMessageList(ms)
  }
}
