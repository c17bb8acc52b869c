package com.alvator.testkit

import java.net.InetSocketAddress

import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import stubs.mongodb.StandInBackend

/**
 * Test helper: an in-process MongoDB (mongo-java-server, in-memory backend) listening on
 * 127.0.0.1 at a free port.
 */
final class MongoStandIn private (server: MongoServer) {
  val port: Int                = server.getLocalAddress.getPort
  val connectionString: String = s"mongodb://127.0.0.1:$port"

  /** The elixir.mongo.* settings DefaultMongoDB reads, pointing at this server. */
  def mongoConfig(database: String): Config =
    ConfigFactory.parseString(
      s"""elixir.mongo {
         |  connectionString = "$connectionString"
         |  database = "$database"
         |  adminDatabase = ""
         |  logsDatabase = ""
         |  tempDatabase = ""
         |  protocol = "mongodb4"
         |}""".stripMargin)

  def shutdown(): Unit = server.shutdownNow()
}

object MongoStandIn {
  def start(): MongoStandIn = {
    val server = new MongoServer(new StandInBackend())
    server.bind(new InetSocketAddress("127.0.0.1", 0))
    new MongoStandIn(server)
  }

  /** One server for the whole test JVM, stopped when the JVM exits. */
  lazy val shared: MongoStandIn = {
    val m = start()
    sys.addShutdownHook(m.shutdown())
    m
  }
}
