/*
 * Tests the JMS topic reader and writer steps against an in-JVM broker that is found through JNDI.
 * beforeAll sets the JNDI and server properties and then forces ready. chain runs a single step on
 * one input record, using the step type as the chain name. Each test starts its reader first and
 * keeps writing until the reader is done or 30 seconds pass. The tests check delivery,
 * one-at-a-time hand-off downstream, and that cancelling a reader drops its broker connection.
 */
package ambience.etl.jms

import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Ack
import monix.execution.Ack.{Continue, Stop}
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import monix.reactive.observers.Subscriber
import org.apache.activemq.broker.BrokerRegistry
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** A JMS server "local": ActiveMQ embedded in the JVM (vm://), found through JNDI as the program's configuration says. */
class JMSTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  override def beforeAll(): Unit = {
    System.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory")
    // The broker is non-persistent, so it keeps no messages on disk.
    System.setProperty("java.naming.provider.url", "vm://localhost?broker.persistent=false&broker.useJmx=false")
    System.setProperty("ambience.jms.local.factory", "TopicConnectionFactory")
    System.setProperty("ambience.jms.local.user", "")
    System.setProperty("ambience.jms.local.password", "")
    ready
  }

  /**
   * These settings are shared by reader and writer: server local, topic news, and the given mode.
   */
  def settings(mode: String) = Json.obj("server" -> Json.fromString("local"), "topic" -> Json.fromString("news"), "mode" -> Json.fromString(mode))

  def chain(stepType: String, mode: String, input: Document): Observable[Document] =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings(mode))), Observable(input))

  test("a message written to a topic is read by a chain subscribed to it") {
    val read = chain("jms.JMSTopicReader", "string", Document("from" -> "reader")).take(1).toListL.runToFuture
    // the topic keeps no message for a subscriber that comes later: write until the reader has one
    var summaries = List.empty[Document]
    val deadline = System.currentTimeMillis + 30000
    while (!read.isCompleted && System.currentTimeMillis < deadline) {
      summaries = chain("jms.JMSTopicWriter", "string", Document("string" -> "hello jms")).toListL.runSyncUnsafe(10.seconds)
      Thread.sleep(300)
    }
    // Only the last write's output is kept, and it must report one record sent.
    assertEquals(summaries.map(_.get[BsonInt32]("sentRecords")), List(Some(BsonInt32(1))))
    val got = Await.result(read, 5.seconds).head
    assertEquals(got.get[BsonString]("string"), Some(BsonString("hello jms")))
    // The reader's input field from is carried into the record it emits.
    assertEquals(got.get[BsonString]("from"), Some(BsonString("reader")))
  }

  test("a reader passes on the next message only after downstream has taken the last one") {
    // inFlight counts onNext calls not yet finished, most records the highest value inFlight
    // reached, and taken counts the messages handled.
    val (inFlight, most, taken) = (new AtomicInteger, new AtomicInteger, new AtomicInteger)
    val done = scala.concurrent.Promise[Unit]()
    chain("jms.JMSTopicReader", "string", Document()).subscribe(new Subscriber[Document] {
      implicit val scheduler: monix.execution.Scheduler = global
      def onNext(d: Document): Future[Ack] = {
        // Raising most to inFlight on entry catches any second message delivered before the
        // previous Future finished.
        most.accumulateAndGet(inFlight.incrementAndGet(), math.max)
        // Each message takes 200 ms to finish, and the third one returns Stop and completes done.
        Future { Thread.sleep(200); inFlight.decrementAndGet(); if (taken.incrementAndGet() < 3) Continue else { done.trySuccess(()); Stop } }
      }
      def onError(ex: Throwable): Unit = done.tryFailure(ex)
      def onComplete(): Unit = done.trySuccess(())
    })
    val deadline = System.currentTimeMillis + 30000
    while (!done.isCompleted && System.currentTimeMillis < deadline) {
      // Two messages are written per round, so a second one is already waiting while the first is
      // being handled.
      chain("jms.JMSTopicWriter", "string", Document("string" -> "one")).toListL.runSyncUnsafe(10.seconds)
      chain("jms.JMSTopicWriter", "string", Document("string" -> "two")).toListL.runSyncUnsafe(10.seconds)
      Thread.sleep(300)
    }
    Await.result(done.future, 5.seconds)
    // A peak of 1 means no message reached onNext before the previous one's Ack.
    assertEquals(most.get, 1)
  }

  test("a reader that is cancelled closes its connection to the server") {
    val keep = JMSCategory.getTopicConnection("local").get // keeps the in-JVM broker up
    keep.start()
    // Polls the broker's client count until it equals n or 10 seconds pass, then returns the count
    // whatever it is.
    def clients(n: Int): Int = {
      val deadline = System.currentTimeMillis + 10000
      def now = BrokerRegistry.getInstance().lookup("localhost").getBroker.getClients.length
      while (now != n && System.currentTimeMillis < deadline) Thread.sleep(100)
      now
    }
    // Waits for the keep connection to register; base is whatever count the broker settles on.
    val base = clients(1)
    val reading = chain("jms.JMSTopicReader", "string", Document()).subscribe()
    assertEquals(clients(base + 1), base + 1)
    reading.cancel()
    // After cancel the reader's connection must be gone, which brings the count back to base.
    assertEquals(clients(base), base)
    keep.close()
  }
}
