/*
 * Starts a one-node KRaft Kafka server in the JVM and points the program's server local at it
 * through system properties. Against it, the tests run the Kafka reader step and the Kafka daemon
 * reader. The lazy server is forced in beforeAll before the properties and ready are set up, and
 * afterAll shuts it down. publish waits for each record to be acknowledged, so records are in the
 * topic before a reader starts. auto.offset.reset earliest lets new consumer groups read those
 * earlier records.
 */
package ambience.etl.kafka

import java.nio.file.Files
import java.util.Properties

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import ambience.etl.daemon.DaemonManager
import ambience.etl.daemon.Model.{Daemon, Job}
import com.alvator.arch.Elixir
import io.circe.Json
import kafka.server.{KafkaConfig, KafkaRaftServer}
import monix.execution.Scheduler.Implicits.global
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.Time
import org.apache.kafka.metadata.storage.Formatter
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** A one-node Kafka (KRaft, broker and controller in one) in the JVM, on loopback; its server "local" as the program's configuration names it. */
class KafkaTest extends munit.FunSuite {
  override val munitTimeout = Duration(180, "s")

  /**
   * Both ports are picked once per test class; bootstrap is the broker address that clients use.
   */
  val brokerPort = TestPlatform.freePort()
  val controllerPort = TestPlatform.freePort()
  val bootstrap = s"127.0.0.1:$brokerPort"

  lazy val server: KafkaRaftServer = {
    val dir = Files.createTempDirectory("kafka").toString
    val props = new Properties()
    props.put("process.roles", "broker,controller")
    props.put("node.id", "1")
    // There is a single voter, so this node is the whole controller quorum.
    props.put("controller.quorum.voters", s"1@127.0.0.1:$controllerPort")
    props.put("listeners", s"PLAINTEXT://$bootstrap,CONTROLLER://127.0.0.1:$controllerPort")
    props.put("advertised.listeners", s"PLAINTEXT://$bootstrap")
    props.put("controller.listener.names", "CONTROLLER")
    props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT")
    props.put("log.dirs", dir)
    // With one broker, internal topics can have only one replica, so these counts are set to 1.
    props.put("offsets.topic.replication.factor", "1")
    props.put("offsets.topic.num.partitions", "1")
    props.put("transaction.state.log.replication.factor", "1")
    props.put("transaction.state.log.min.isr", "1")
    // With no initial rebalance delay, a consumer joining a new group gets its partitions without
    // waiting.
    props.put("group.initial.rebalance.delay.ms", "0")
    val config = KafkaConfig.fromProps(props)
    // The log directory must be formatted with the cluster and node id before the server can start
    // on it.
    new Formatter().setPrintStream(System.out).setNodeId(1).setClusterId("kafka-test-cluster-01")
      .setDirectories(List(dir).asJava).setMetadataLogDirectory(dir).setControllerListenerName("CONTROLLER").run()
    val s = new KafkaRaftServer(config, Time.SYSTEM)
    s.startup()
    s
  }

  def publish(topic: String, values: String*): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", bootstrap)
    val producer = new KafkaProducer[String, String](props, new StringSerializer, new StringSerializer)
    // get blocks until the broker acknowledges each record, so publish returns only once all
    // values are written.
    values.foreach(v => producer.send(new ProducerRecord[String, String](topic, v)).get())
    producer.close()
  }

  override def beforeAll(): Unit = {
    // Forces the lazy server so it is listening before the properties point at it.
    server
    System.setProperty("ambience.kafka.local.bootstrap.servers", bootstrap)
    System.setProperty("ambience.kafka.local.group.id", "ambience")
    // A new group with no committed offset starts at the beginning of the topic, so a reader sees
    // records published before it joined.
    System.setProperty("ambience.kafka.local.auto.offset.reset", "earliest")
    System.setProperty("ambience.etl.daemon.user-id", user.id)
    ready
  }

  override def afterAll(): Unit = server.shutdown()

  def settings(topic: String, mode: String, groupId: String) = Json.obj("server" -> Json.fromString("local"),
    "topic" -> Json.fromString(topic), "groupId" -> Json.fromString(groupId), "mode" -> Json.fromString(mode))

  test("a chain reads the records of a topic") {
    publish("orders", """{"id":1}""", """{"id":2}""")
    // The group readers is new to the broker, so it reads from the start. The two records come out
    // in order, each carrying the input's from field.
    val out = Elixir.get[ChainRunner].runChain(user, "kafka", List(ChainStep(ChainStepType("kafka.KafkaReader"), settings("orders", "json", "readers"))),
      monix.reactive.Observable(Document("from" -> "reader"))).take(2).toListL.runSyncUnsafe(90.seconds)
    assertEquals(out.map(_.get[BsonInt32]("id").map(_.getValue)), List(Some(1), Some(2)))
    assertEquals(out.map(_.get[BsonString]("from").map(_.getValue)), List(Some("reader"), Some("reader")))
  }

  test("a daemon reads a topic, in the group its parameters give, until stopped") {
    store(chainSet("cs-kafka-daemons", "KafkaDaemons",
      chain("listen", step("daemon.ETLDaemonSignature", Json.obj()), step("kafka.DaemonKafkaReader", settings("events", "string", "")))))
    val manager = Elixir.get[DaemonManager]
    // The job parameters carry kafka-groupId daemons, and the broker check below expects that
    // group.
    manager.save(Daemon("kafka-listener", job = Job("KafkaDaemons", "listen", """{"kafka-groupId":"daemons"}"""))).runSyncUnsafe(10.seconds)
    assertEquals(manager.start("kafka-listener").runSyncUnsafe(10.seconds).map(_.status), Right("Running"))
    def records = manager.states.runSyncUnsafe(10.seconds).find(_.daemon._id == "kafka-listener").get.records
    val deadline = System.currentTimeMillis + 90000
    // Publishes one event a second until the daemon has handled at least one record or 90 seconds
    // pass.
    while (records < 1 && System.currentTimeMillis < deadline) {
      publish("events", "e")
      Thread.sleep(1000)
    }
    assert(records >= 1)
    val admin = Admin.create(Map[String, Object]("bootstrap.servers" -> bootstrap).asJava)
    // The daemon's consumer group must exist on the broker under the id taken from the job
    // parameters.
    assert(admin.listConsumerGroups().all().get().asScala.map(_.groupId).toSet.contains("daemons"))
    admin.close()
    // Stopping must bring the daemon back to Idle, even while its reader is still subscribed to
    // the topic.
    assertEquals(manager.stop("kafka-listener").runSyncUnsafe(40.seconds).map(_.status), Right("Idle"))
  }
}
