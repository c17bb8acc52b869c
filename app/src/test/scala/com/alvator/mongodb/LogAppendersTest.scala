/*
 * Checks the MongoDB appenders against the test database from TestEnv. Audit messages, logback
 * events, web accesses and minute counters each land as documents in their own collection of the
 * logs database. Appenders write in the background, so each test writes through an appender, then
 * waits in awaitLog for a matching document before checking its fields, including the run id from
 * TestEnv.runInfo.
 */
package com.alvator.mongodb

import scala.concurrent.duration._

import ch.qos.logback.classic.Logger
import com.alvator.TestEnv
import com.alvator.api.AuditAPI._
import com.alvator.api.WebAPI
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.bson.conversions.Bson
import org.slf4j.LoggerFactory

class LogAppendersTest extends munit.FunSuite {

  // Appenders write in the background, so the logs database is polled until the document shows.
  private def awaitLog(collection: String, filter: Bson): Document =
    // headOptionL yields None while nothing matches. Turning that into an error lets
    // onErrorRestartLoop rerun the query up to 100 times, 100 ms apart, before raising the last
    // error. runSyncUnsafe caps the whole wait at 30 s.
    new RichMongoCollection(TestEnv.mongoDB.logs.getCollection(collection)).findOneO(filter).headOptionL
      .flatMap {
        case Some(doc) => Task.now(doc)
        case None      => Task.raiseError(new NoSuchElementException(s"$collection $filter"))
      }
      .onErrorRestartLoop(100) { (ex, left, retry) => if (left > 0) retry(left - 1).delayExecution(100.millis) else Task.raiseError(ex) }
      .runSyncUnsafe(30.seconds)

  test("MongoDBAuditAppender writes audit messages to LogAudit in the logs database") {
    TestEnv.runInfo
    val msg = AuditMessage("alice", Component("mod-test", "Tester"),
      Action(success = true, AuditIds(List("r1", "r2")), "audit-verb", Some("two reports"), Map("k" -> "v")))
    new MongoDBAuditAppender(TestEnv.mongoDB).append(msg)

    // The stored document must convert back to an equal AuditMessage, so every field, including
    // the id list and the extra map, must survive the round trip.
    val doc = awaitLog("LogAudit", Filters.eq("verb", "audit-verb"))
    assertEquals(MongoDBAuditAppender.fromMongoDocument(doc), msg)
    assertEquals(doc("run").asInt32.getValue, TestEnv.runInfo.runId)
  }

  test("MongoDBEventAppender writes logging events at or above its level to LogEvents") {
    // The appender is detached from the root logger in finally, so it stops receiving events once
    // this test ends.
    val appender = new MongoDBEventAppender(TestEnv.mongoDB, TestEnv.runInfo)
    val root = LoggerFactory.getLogger("ROOT").asInstanceOf[Logger]
    try {
      val log = LoggerFactory.getLogger("com.alvator.mongodb.EventTest").asInstanceOf[Logger]
      // The logger itself passes DEBUG, so only the appender's own level keeps the debug message
      // out.
      log.setLevel(ch.qos.logback.classic.Level.DEBUG)
      log.debug("event-debug-below-level")
      log.warn("event-warn-written")

      val doc = awaitLog("LogEvents", Filters.eq("message", "event-warn-written"))
      assertEquals(doc("level"), BsonString("WARN"))
      // Only the last part of the logger name is stored.
      assertEquals(doc("loggerName"), BsonString("EventTest"))
      // Counted after the warn document has shown up; the debug message was logged earlier and
      // must have no document.
      val debugCount = new RichMongoCollection(TestEnv.mongoDB.logs.getCollection("LogEvents"))
        .countDocumentsT(Filters.eq("message", "event-debug-below-level")).runSyncUnsafe(10.seconds)
      assertEquals(debugCount, 0L)
    } finally root.detachAppender(appender)
  }

  test("MongoDBAccessAppender writes each web access to LogAccess") {
    val access = new WebAPI.WebAccess {
      def received: Long = System.currentTimeMillis()
      def elapsedTime: Long = 12L
      def getRequestURI: Option[String] = Some("/reports/list?x=1")
      def getPath: String = "/reports/list"
      def getQueryString: Option[String] = Some("x=1")
      def getProtocol: String = "HTTP/1.1"
      def getMethod: String = "GET"
      def getSessionID: Option[String] = None
      def getServerName: Option[String] = Some("localhost")
      def getRemoteAddr: Option[String] = Some("127.0.0.1")
      // Only User-Agent and Content-Length are answered; every other header is None.
      def getRequestHeader(key: String): Option[String] = Map("User-Agent" -> "munit", "Content-Length" -> "42").get(key)
      def getRequestContentLength: Long = 7L
      def getResponseContentLength: Long = 100L
      def getResponseHeader(key: String): Option[String] = None
      def getStatusCode: Int = 200
    }
    new MongoDBAccessAppender(TestEnv.mongoDB, TestEnv.runInfo).append(access)

    val doc = awaitLog("LogAccess", Filters.eq("request.path", "/reports/list"))
    val request = doc("request").asDocument
    assertEquals(request.getString("userAgent").getValue, "munit")
    // A Content-Length header overrides the reported length.
    assertEquals(request.getInt64("contentLength").getValue, 42L)
    assertEquals(doc("response").asDocument.getInt32("statusCode").getValue, 200)
  }

  test("MongoDBMinuteMinder writes the minute's counters, loads and timings to MinuteMinder") {
    // tick calls output directly, so the test writes the minute's document at once.
    class TestMinder extends MongoDBMinuteMinder(TestEnv.mongoDB, TestEnv.runInfo) {
      def tick(): Unit = output()
    }
    val minder = new TestMinder
    // Requests adds up to 1 + 2 = 3; the -5 bump is dropped.
    minder.bump("Requests")
    minder.bump("Requests", 2)
    minder.bump("Requests", -5)
    // The load taken inside doLoad raises Jobs to 2 before the unload, so the peak is 2.
    minder.doLoad("Jobs") { minder.load("Jobs"); minder.unload("Jobs") }
    // The Render timings 1000 and 500 average to 750.
    minder.timing("Render", 1000)
    minder.timing("Render", 500)
    minder.tick()

    // Negative bumps are ignored; a load reports its peak; a timing its mean.
    val doc = awaitLog("MinuteMinder", Filters.eq("Requests", 3))
    assertEquals(doc("Jobs").asInt32.getValue, 2)
    assertEquals(doc("Render").asInt32.getValue, 750)
    assertEquals(doc("run").asInt32.getValue, TestEnv.runInfo.runId)
  }
}
