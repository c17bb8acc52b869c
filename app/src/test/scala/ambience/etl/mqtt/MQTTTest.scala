/*
 * Runs MQTT reader and writer steps, and a daemon reader, against an in-JVM Moquette broker on
 * loopback. MQTTBroker starts the broker lazily on a free port, and beforeAll forces it after
 * ready, so all tests share one broker. Each test starts its reader first and keeps publishing
 * with a writer chain until the reader has what it waits for or 30 seconds pass. The last test
 * hooks an intercept handler onto the broker to see how the reader's client ends.
 */
package ambience.etl.mqtt

import java.util.Properties
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.concurrent.Await
import scala.util.Try
import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import ambience.etl.daemon.DaemonManager
import ambience.etl.daemon.Model.{Daemon, Job}
import com.alvator.arch.Elixir
import io.circe.Json
import io.moquette.broker.Server
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.{InterceptConnectionLostMessage, InterceptDisconnectMessage}
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import io.moquette.broker.config.MemoryConfig
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** An MQTT broker (Moquette) on loopback. */
object MQTTBroker {
  /**
   * Port and URL are lazy, so both are fixed on first use and shared by every test.
   */
  lazy val port: Int = TestPlatform.freePort()
  lazy val url: String = s"tcp://127.0.0.1:$port"
  lazy val started: Server = {
    val props = new Properties()
    props.setProperty("host", "127.0.0.1")
    props.setProperty("port", port.toString)
    // Anonymous access lets the test clients connect without credentials, and persistence is off
    // so no session data is stored.
    props.setProperty("allow_anonymous", "true")
    props.setProperty("persistence_enabled", "false")
    props.setProperty("telemetry_enabled", "false")
    val server = new Server()
    server.startServer(new MemoryConfig(props))
    // the broker's first connection is sometimes dropped while it settles: connect once before the tests
    val warmUp = new MqttClient(url, "warm-up", new MemoryPersistence())
    val deadline = System.currentTimeMillis + 10000
    // Retries the warm-up connection every 100 ms for up to 10 seconds, and a failure after that
    // is not raised.
    while (!Try(warmUp.connect()).isSuccess && System.currentTimeMillis < deadline) Thread.sleep(100)
    // Disconnect errors are ignored, and the warm-up client is closed either way.
    Try(warmUp.disconnect()); warmUp.close()
    server
  }
}

class MQTTTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  override def beforeAll(): Unit = {
    System.setProperty("ambience.etl.daemon.user-id", user.id)
    ready
    // Forces the lazy broker to start once the program is ready.
    MQTTBroker.started
  }

  /**
   * Runs one step on one input record, with the step type doubling as the chain name.
   */
  def runStep(stepType: String, settings: Json, input: Document): Observable[Document] =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable(input))

  test("a message published by one chain is read by another subscribed to the topic") {
    val settings = Json.obj("broker" -> Json.fromString(MQTTBroker.url), "topic" -> Json.fromString("sensors/1"), "qos" -> Json.fromInt(1),
      "sessionId" -> Json.fromString(""), "bytesField" -> Json.fromString("bytes"))
    val read = runStep("mqtt.MQTTReader", settings, Document("from" -> "reader")).take(1).toListL.runToFuture
    val deadline = System.currentTimeMillis + 30000
    while (!read.isCompleted && System.currentTimeMillis < deadline) {
      val written = runStep("mqtt.MQTTWriter", settings, Document("bytes" -> "21.5")).toListL.runSyncUnsafe(10.seconds)
      // The writer passes its input record on unchanged.
      assertEquals(written, List(Document("bytes" -> "21.5")))
      Thread.sleep(300)
    }
    val got = Await.result(read, 5.seconds).head
    // The reader puts the payload in bytes as binary, next to the topic it came from and the
    // input's from field.
    assertEquals(got.get[BsonBinary]("bytes").map(b => new String(b.getData, "UTF-8")), Some("21.5"))
    assertEquals(got.get[BsonString]("topic"), Some(BsonString("sensors/1")))
    assertEquals(got.get[BsonString]("from"), Some(BsonString("reader")))
  }

  test("a daemon reads the messages published to its topic until it is stopped") {
    // Reader and writer share the broker and topic sensors/2, and only the writer names a
    // bytesField to send.
    val reader = Json.obj("broker" -> Json.fromString(MQTTBroker.url), "topic" -> Json.fromString("sensors/2"), "qos" -> Json.fromInt(1),
      "cac" -> Json.fromString("immediate"))
    store(chainSet("cs-mqtt-daemons", "MQTTDaemons",
      chain("listen", step("daemon.ETLDaemonSignature", Json.obj()), step("mqtt.DaemonMQTTReader", reader))))
    val manager = Elixir.get[DaemonManager]
    manager.save(Daemon("mqtt-listener", job = Job("MQTTDaemons", "listen"))).runSyncUnsafe(10.seconds)
    assertEquals(manager.start("mqtt-listener").runSyncUnsafe(10.seconds).map(_.status), Right("Running"))

    val writer = Json.obj("broker" -> Json.fromString(MQTTBroker.url), "topic" -> Json.fromString("sensors/2"), "qos" -> Json.fromInt(1),
      "sessionId" -> Json.fromString(""), "bytesField" -> Json.fromString("bytes"))
    def records = manager.states.runSyncUnsafe(10.seconds).find(_.daemon._id == "mqtt-listener").get.records
    val deadline = System.currentTimeMillis + 30000
    // Writes until the daemon has handled two records or 30 seconds pass.
    while (records < 2 && System.currentTimeMillis < deadline) {
      runStep("mqtt.MQTTWriter", writer, Document("bytes" -> "22.0")).toListL.runSyncUnsafe(10.seconds)
      Thread.sleep(300)
    }
    assert(records >= 2)
    // Stopping must bring the daemon back to Idle.
    assertEquals(manager.stop("mqtt-listener").runSyncUnsafe(40.seconds).map(_.status), Right("Idle"))
  }

  test("a reader whose downstream stops after one message disconnects from the broker") {
    // Collects, in order, how the reader's client left the broker.
    val endings = new LinkedBlockingQueue[String]()
    val watch = new AbstractInterceptHandler {
      def getID: String = "stop-reader-watch"
      def onSessionLoopError(error: Throwable): Unit = ()
      // Only events for client id stop-reader are recorded, and a clean disconnect is told apart
      // from a dropped connection.
      override def onDisconnect(m: InterceptDisconnectMessage): Unit = if (m.getClientID == "stop-reader") endings.add("disconnected")
      override def onConnectionLost(m: InterceptConnectionLostMessage): Unit = if (m.getClientID == "stop-reader") endings.add("connection lost")
    }
    MQTTBroker.started.addInterceptHandler(watch)
    val settings = Json.obj("broker" -> Json.fromString(MQTTBroker.url), "topic" -> Json.fromString("sensors/3"), "qos" -> Json.fromInt(1),
      "sessionId" -> Json.fromString(""), "bytesField" -> Json.fromString("bytes"))
    // deepMerge replaces sessionId with stop-reader, the client id the handler watches for.
    val read = runStep("mqtt.MQTTReader", settings.deepMerge(Json.obj("sessionId" -> Json.fromString("stop-reader"))), Document())
      .take(1).toListL.runToFuture
    val deadline = System.currentTimeMillis + 30000
    while (!read.isCompleted && System.currentTimeMillis < deadline) {
      runStep("mqtt.MQTTWriter", settings, Document("bytes" -> "23.5")).toListL.runSyncUnsafe(10.seconds)
      Thread.sleep(300)
    }
    assertEquals(Await.result(read, 5.seconds).size, 1)
    // poll gives null after 30 seconds with nothing, which is wrapped here as None. The first
    // ending must be a clean disconnect, not a lost connection.
    assertEquals(Option(endings.poll(30, TimeUnit.SECONDS)), Some("disconnected"))
    // Removing the handler keeps it from recording events in later tests.
    MQTTBroker.started.removeInterceptHandler(watch)
  }
}
