/*
 * Routes the output of processes run through scala.sys.process to loggers: one prints to the
 * console, one prefixes and forwards lines, and one timestamps lines, logs them and pushes them to
 * Reactive Streams subscribers. PublishLogger keeps every published line and its closed flag under
 * its own lock. A subscriber that joins late still gets the whole history and, if the stream has
 * already ended, completion.
 */
package ambience
package gitdeploy

import java.io.Closeable
import java.time.format.DateTimeFormatter
import java.time.{ZoneId, ZonedDateTime}

import com.alvator.arch.LoggingHelper2
import org.reactivestreams.{Publisher, Subscriber, Subscription}

import scala.collection.mutable.ListBuffer
import scala.sys.process.ProcessLogger

abstract class PLogger extends ProcessLogger {
  def out(s: => String): Unit

  def err(s: => String): Unit

  def buffer[T](f: => T): T = f
}

final case class IdLogger(id: String, plogger: PLogger) extends ProcessLogger {

  /**
   * Each line is prefixed with the id before it reaches the wrapped logger, so id "web" and "ok"
   * become "web: ok".
   */
  override def out(s: => String): Unit = plogger.out(id + ": " + s)

  override def err(s: => String): Unit = plogger.err(id + ": " + s)

  override def buffer[T](f: => T): T = f
}

object ConsoleProcLogger extends PLogger {

  override def out(s: => String): Unit = println(s)

  /**
   * Error lines are wrapped in "!!", so "fail" prints as "!!fail!!".
   */
  override def err(s: => String): Unit = println(s"!!$s!!")
}

object PublishLogger {
  class MySubscription(plogger: PublishLogger, s: Subscriber[_ >: String]) extends Subscription {
    override def request(n: Long): Unit = {
    }

    override def cancel(): Unit = {
    }
  }
}
class PublishLogger(zoneId: ZoneId) extends PLogger with Publisher[String] with Closeable with LoggingHelper2 {
  import PublishLogger._
  private val subscribers = ListBuffer[Subscriber[_ >: String]]()
  // The lines and the end are kept, so a subscriber that comes after them still gets them.
  private val lines = ListBuffer[String]()
  private var closed = false

  def out(s: => String): Unit = {
    log.info(s)
    publish(build(s))
  }

  /**
   * Differs from out only in log level; subscribers get both streams alike.
   */
  def err(s: => String): Unit = {
    log.error(s)
    publish(build(s))
  }

  /** The line is kept for late subscribers and sent to the current ones. */
  private def publish(line: String): Unit = synchronized { lines += line; subscribers.foreach(ss => ss.onNext(line)) }

  def close(): Unit = synchronized { closed = true; subscribers.foreach(_.onComplete()) }

  /**
   * Registration, replay and completion share publish's lock, so no line can slip between
   * registering and replaying.
   */
  def subscribe(s: Subscriber[_ >: String]): Unit = synchronized {
    subscribers += s
    s.onSubscribe(new MySubscription(this, s))
    lines.foreach(s.onNext)
    if (closed) s.onComplete()
    log.info("Got " + subscribers.length + " subscribers")
  }

  def build(s: String): String = s"$now $s\n"

  /**
   * ISO_TIME begins with HH:mm:ss, so take(8) drops the fraction and offset: 14:03:07.512+01:00
   * becomes 14:03:07.
   */
  def now: String = ZonedDateTime.now(zoneId).format(DateTimeFormatter.ISO_TIME).take(8)
}
