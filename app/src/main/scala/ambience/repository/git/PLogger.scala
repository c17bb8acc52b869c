package ambience
package repository
package git

import ambience.arch.SideEffect

import scala.sys.process.ProcessLogger

abstract class PLogger extends ProcessLogger {
    def out(s: => String): Unit
    def err(s: => String): Unit
    def buffer[T](f: => T): T = f
  }

// Prefixes every line with the id before passing it to the wrapped logger
final case class IdLogger(id: String, plogger: PLogger) extends ProcessLogger {
  def out(s: => String): Unit = plogger.out(id + ": " + s)
  def err(s: => String): Unit = plogger.err(id + ": " + s)
  def buffer[T](f: => T): T = f
}

object ConsoleProcLogger extends PLogger {
  def out(s: => String): Unit = println(s)
  def err(s: => String): Unit = println("!!" + s + "!!")
}

// Collects the output in memory so it can be reported later
class LocalLogger extends PLogger {
  private val lines = new StringBuffer

  def out(s: => String): Unit = SideEffect.run { lines.append(s).append("\n") }
  def err(s: => String): Unit = SideEffect.run { lines.append("!!").append(s).append("!!\n") }

  def getLog(): String = lines.toString
}
