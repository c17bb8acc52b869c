/*
 * Gathers activity recorded by name from any thread (counts, concurrent load levels, and
 * elapsed-time totals) in three concurrent maps, and once a minute drains them into one BSON
 * document passed to the subclass's outputDoc. Callers record through bump, load and unload (or
 * doLoad), gauge and timing. A Monix interval on the global scheduler, started when the instance
 * is built, calls output. Each output clears the counts and timing sums, lowers each load peak to
 * its current level, and logs a rising minute serial on a separate sync logger before building the
 * document.
 */
package com.alvator.arch

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import scala.collection.concurrent
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.info.{JavaPID, RunInfo}
import com.alvator.mongodb.{BsonUtils, DBUtils}

/**
  * Companion object.
  *
  */
object AbstractMinuteMinder {

  object Load {

    def apply(): Load = Load(new AtomicInteger(0), new AtomicInteger(0))
  }

  final case class Load(current: AtomicInteger, max: AtomicInteger)

  object Timing {

    def apply(): Timing = Timing(new AtomicLong(0), new AtomicInteger(0))
  }

  final case class Timing(total: AtomicLong, count: AtomicInteger)

  object Line {

    /**
     * Each factory passes the name through safe to escape double quotes; lineType is carried but
     * buildDocument does not write it.
     */
    def count(n: String, v: Int): Line = Line(safe(n), "Count", v)

    def load(n: String, v: Int): Line = Line(safe(n), "Load", v)

    def timing(n: String, v: Int): Line = Line(safe(n), "Time", v)
  }

  final case class Line(name: String, lineType: String, value: Int)

  /**
    * Escapes double quotes in a string.
    *
    * @param s the string
    * @return the escaped string
    */
  def safe(s: String): String = s.replace("\"", "\\\"")
}

/**
  * Periodically outputs the activity recorded within a process.
  *
  * @param runInfo the run information
  */
abstract class AbstractMinuteMinder(runInfo: RunInfo) extends MinuteMinder {
  // The self-type requires LoggingMixin, which supplies the log used by unload.
  this: LoggingMixin =>

  import AbstractMinuteMinder._

  implicit val exeCxt: Scheduler                     = monix.execution.Scheduler.global
  protected val pid: BsonString                      = new BsonString(JavaPID.value)
  protected val pidMachine: Option[BsonString]       = BsonUtils.pidMachine(pid)
  protected val runValue: BsonInt32                  = new BsonInt32(runInfo.runId)
  protected val duration: FiniteDuration             = FiniteDuration(1, MINUTES)
  protected val serial: AtomicInteger                = new AtomicInteger(0)
  protected val syncLog: NamedLogger                 = new NamedLogger(LoggingHelper.logName(getClass) + "Sync")
  protected val bumpMap: concurrent.Map[String, AtomicInteger] =
    new ConcurrentHashMap[String, AtomicInteger].asScala
  protected val loadMap: concurrent.Map[String, Load] = new ConcurrentHashMap[String, Load].asScala
  protected val timingMap: concurrent.Map[String, Timing] = new ConcurrentHashMap[String, Timing].asScala

  // The first tick comes one minute after construction, then one every minute; the stream is never
  // cancelled.
  Observable.intervalAtFixedRate(duration, duration).map(_ => output()).completedL.runAsyncAndForget

  /**
    * Output the document.
    *
    * @param doc the document for output
    */
  def outputDoc(doc: Document): Unit

  /**
    * @inheritdoc
    */
  def bump(s: String): Unit = {
    val ai: AtomicInteger = bumpMap.getOrElseUpdate(s, new AtomicInteger(0))
    ai.incrementAndGet()
  }

  /**
    * @inheritdoc
    */
  def bump(s: String, i: Int): Unit =
    // A zero or negative amount is ignored, so these counters only grow between outputs.
    if (i > 0) {
      val ai: AtomicInteger = bumpMap.getOrElseUpdate(s, new AtomicInteger(0))
      ai.addAndGet(i)
    }

  /**
    * @inheritdoc
    */
  def load(s: String): Unit = {
    val load: Load = loadMap.getOrElseUpdate(s, Load())
    val now: Int = load.current.incrementAndGet()
    if (now > load.max.get()) load.max.set(now)
  }

  /**
    * @inheritdoc
    */
  def unload(s: String): Unit = {
    val load: Load = loadMap.getOrElseUpdate(s, Load())
    val now: Int = load.current.decrementAndGet()
    // More unloads than loads clamp the level back to zero with a warning; for example, unloading
    // a fresh name gives -1, which is reset to 0.
    if (now < 0) {
      log.warn(s"Too many unloads for $s")
      load.current.set(0)
    }
  }

  /**
    * @inheritdoc
    */
  def gauge(s: String, value: Int): Unit = {
    val load: Load = loadMap.getOrElseUpdate(s, Load())
    // The level is overwritten rather than counted, but it still raises the peak that output
    // reports.
    load.current.set(value)
    if (value > load.max.get()) load.max.set(value)
  }

  /**
    * @inheritdoc
    */
  def timing(s: String, elapsed: Long): Unit = {
    val t: Timing = timingMap.getOrElseUpdate(s, Timing())
    t.total.addAndGet(elapsed)
    t.count.incrementAndGet
  }

  /**
    * @inheritdoc
    */
  def doLoad[T](s: String)(fn: => T): T = {
    // The finally block runs unload even if fn throws, so the level drops back after every call.
    load(s)
    try {
      fn
    } finally {
      unload(s)
    }
  }

  /**
    * Outputs a minute document.
    */
  protected def output(): Unit = {
    // counters
    val bumpPairs: Array[Line] =
      // getAndSet(0) reads and clears each counter in one step, and zero entries are dropped, but
      // their names stay in the map.
      bumpMap
      .map(p => Line.count(p._1, p._2.getAndSet(0)))
      .toArray
      .filter(p => p.value > 0)
      .sortBy(p => p.name)

    // loads
    val loadPairs: Array[Line] =
      loadMap
      .map(p => Line.load(p._1, p._2.max.getAndSet(p._2.current.get())))
      .toArray
      .filter(p => p.value > 0)
      .sortBy(p => p.name)

    // timings
    val timingPairs: Array[Line] =
      timingMap.flatMap {
        case (line, timing) =>
          // Names with no timings this minute are skipped, so there is no division by zero; a
          // total of 900 over 3 timings gives a mean of 300.
          val count = timing.count.getAndSet(0)
          if (count > 0)
            Some(Line.timing(line, (timing.total.getAndSet(0) / count).toInt))
          else None
      }.toArray
       .sortBy(p => p.name)

    // output
    val pairs: Seq[Line] = (bumpPairs ++ loadPairs ++ timingPairs).toIndexedSeq
    // The first document carries minute 1.
    val serialId: Int = serial.incrementAndGet
    syncLog.info(serialId.toString)
    outputDoc(buildDocument(serialId, pairs))
  }

  /**
    * Composes the document.
    *
    * @param serialId the minute serial id
    * @param pairs the name-value pairs to be included in the document
    * @return the document
    */
  protected def buildDocument(serialId: Int, pairs: Seq[Line]): Document = {
    val now: Long = System.currentTimeMillis
    val doc       = new org.bson.BsonDocument
    doc.append("run", runValue)
    doc.append("minute", new BsonInt32(serialId))
    doc.append("pid", pid)
    DBUtils.appendTimestamp(doc, now)
    pidMachine.foreach(s => doc.append("pidMachine", s))
    for (line <- pairs) {
      // The line names become field keys beside run, minute, pid and the timestamp.
      doc.append(line.name, new BsonInt32(line.value))
    }
    Document(doc)
  }
}
